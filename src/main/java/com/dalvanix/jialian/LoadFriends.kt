/*
 * Fetches the friend list through Api.social and turns each entry into a Friend.
 */
package com.dalvanix.jialian

import org.json.JSONObject

/**
 * A missing friends array or any exception gives an empty list, so failure looks like having no
 * friends.
 */
internal suspend fun loadFriends(): List<Friend> = try {
    Api.social("/friend/list", JSONObject())
        .optJSONArray("friends")
        ?.let { arr ->
            (0 until arr.length()).map {
                arr.getJSONObject(it).run {
                    // Each friend's name is also passed to Api.rememberNick before the Friend is
                    // built.
                    Api.rememberNick(optString("id"), optString("name"))
                    Friend(optString("id"), optString("remark"),
                        optString("name"), optString("rain_id"))
                }
            }
        } ?: emptyList()
} catch (_: Exception) { emptyList() }
