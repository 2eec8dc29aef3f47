/*
 * Sends a PUT that sets the current user's displayname, and throws when userId is null.
 */
package com.dalvanix.jialian

internal fun profileSetDisplayName(displayName: String): org.json.JSONObject {
    return Api.call("PUT", "/_matrix/client/v3/profile/${Api.enc(Api.userId!!)}/displayname", org.json.JSONObject().put("displayname", displayName).toString())
}
