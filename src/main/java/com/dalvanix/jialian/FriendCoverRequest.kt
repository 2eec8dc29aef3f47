/*
 * Fetches a friend's cover data from the social /cover/get endpoint, keyed by id.
 */
package com.dalvanix.jialian

import org.json.JSONObject

internal class FriendCoverRequest(private val uid: String) {
    suspend operator fun invoke(): JSONObject {
        return Api.social("/cover/get", JSONObject().put("id", uid))
    }
}
