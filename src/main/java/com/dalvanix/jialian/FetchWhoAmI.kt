/*
 * Asks the Matrix whoami endpoint which account owns the session.
 */
package com.dalvanix.jialian

import org.json.JSONObject

internal suspend fun fetchWhoAmI(): JSONObject {
    return Api.call("GET", "/_matrix/client/v3/account/whoami", null)
}
