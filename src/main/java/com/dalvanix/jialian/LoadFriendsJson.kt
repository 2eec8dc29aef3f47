/*
 * Returns the raw friends array, or null when that key is absent; exceptions are not caught.
 */
package com.dalvanix.jialian

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadFriendsJson(): JSONArray? =
    Api.social("/friend/list", JSONObject()).optJSONArray("friends")
