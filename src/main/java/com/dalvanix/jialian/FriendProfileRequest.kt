/*
 * Fetches a uid's profile and hands its nickname to Api.rememberNick before returning the
 * response.
 */
package com.dalvanix.jialian

import org.json.JSONObject

internal suspend fun friendProfileRequest(uid: String) = api("/profile/get", JSONObject().put("id", uid)).also { Api.rememberNick(uid, it.optString("nickname")) }
