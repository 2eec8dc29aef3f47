/*
 * Fetches friend info for settings from the same social /user/info endpoint.
 */
package com.dalvanix.jialian

import org.json.JSONObject

internal class FriendSettingsInfoRequest(private val uid: String) {
    suspend operator fun invoke(): JSONObject = Api.social("/user/info", JSONObject().put("id", uid))
}
