/*
 * Posts a friend request from myId to uid; the hello text is read from helloState at call time
 * without trimming, and source is always "card".
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun friendRequestSend(
    myId: String,
    uid: String,
    helloState: MutableState<String>
) = api(
    "/friend/request",
    JSONObject()
        .put("from", myId)
        .put("to", uid)
        .put("hello", helloState.value)
        .put("source", "card")
)
