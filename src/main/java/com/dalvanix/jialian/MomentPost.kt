/*
 * Publishes a moment with its text, its media string, and the pending thumbnail and duration
 * values read at call time; publishMoment resets those states after success.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun postMoment(
    text: String,
    media: String,
    pendingThumb: MutableState<String>,
    pendingDur: MutableLongState,
): JSONObject = Api.social(
    "/moment/post",
    JSONObject()
        .put("text", text)
        .put("media", media)
        .put("thumb", pendingThumb.value)
        .put("dur", pendingDur.longValue),
)
