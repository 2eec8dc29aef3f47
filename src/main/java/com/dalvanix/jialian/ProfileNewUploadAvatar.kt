/*
 * Writes the new avatar url to the server profile, ignores the reply, then passes the same url to
 * Api.setAvatar.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun profileNewUploadAvatar(myId: String, url: String) {
    Api.call("POST", "/profile/update", JSONObject().put("id", myId).put("avatar", url).toString())
    Api.setAvatar(url)
}
