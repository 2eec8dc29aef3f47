package com.dalvanix.jialian

import org.json.JSONObject

/**
 * Fetches a profile by uid, sent under the key "id".
 */
private suspend fun friendProfileRequest(uid: String) = api("/profile/get", JSONObject().put("id", uid))
