/*
 * Requests a friend's user info from the social /user/info endpoint, keyed by id.
 */
package com.dalvanix.jialian

import org.json.JSONObject

private class FriendInfoRequest(private val uid: String) {
    suspend operator fun invoke(): JSONObject {
        return Api.social("/user/info", JSONObject().put("id", uid))
    }
}
