/*
 * Posts the given body as JSON text to the device-revoke endpoint and returns the reply.
 */
package com.dalvanix.jialian

import org.json.JSONObject

internal suspend fun revokeDeviceRequest(body: JSONObject): JSONObject {
    return Api.call("POST", "/profile/account/devices/revoke", body.toString())
}
