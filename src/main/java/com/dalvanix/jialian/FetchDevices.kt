/*
 * Fetches the device list with a Matrix client GET and no body.
 */
package com.dalvanix.jialian

import org.json.JSONObject

internal suspend fun fetchDevices(): JSONObject {
    return Api.call("GET", "/_matrix/client/v3/devices", null)
}
