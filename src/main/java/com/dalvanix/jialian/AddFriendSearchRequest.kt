/*
 * Builds the user search call from the trimmed query text, with a type of "phone" or "id" chosen
 * by phoneMode.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun addFriendSearchRequest(
    phoneMode: Boolean,
    queryState: MutableState<String>
) = api(
    "/user/search",
    JSONObject().put("q", queryState.value.trim()).put("type", if (phoneMode) "phone" else "id")
)
