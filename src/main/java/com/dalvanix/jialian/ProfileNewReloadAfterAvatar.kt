/*
 * Sends the caller's id to the profile endpoint and returns the JSON reply.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun profileNewReloadAfterAvatar(myId: String): JSONObject = Api.call(
    "POST",
    "/profile/me",
    JSONObject().put("id", myId).toString(),
)
