/*
 * Saves the status emoji and trimmed status text through saveFields, with a callback that sets
 * showStatus to false. statusTs gets the current Unix time in seconds when either field has
 * non-blank content, and 0 when both are blank.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ProfileNewSaveStatus(
    private val statusEmoji: MutableState<String>,
    private val statusText: MutableState<String>,
    private val showStatus: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val ctx: Context,
    private val myId: String,
    private val dataState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // text only marks whether a status exists. It is "1" when the emoji or the text is
        // non-blank and "" otherwise; for example, emoji "" with text "  " gives "" and so
        // statusTs 0.
        val text = if (statusEmoji.value.isBlank() && statusText.value.isBlank()) "" else "1"
        // statusTs is the time in seconds when a status is set, 0 when it is empty
        val fields = JSONObject()
            .put("statusEmoji", statusEmoji.value)
            .put("statusText", statusText.value.trim())
            .put("statusTs", if (text.isNotEmpty()) System.currentTimeMillis() / 1000 else 0L)
        saveFields(scope, saving, ctx, myId, dataState, fields) { showStatus.value = false }
    }
}
