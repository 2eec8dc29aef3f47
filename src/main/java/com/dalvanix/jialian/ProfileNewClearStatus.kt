/*
 * Clears the user's status by sending an empty emoji, empty text and a statusTs of 0 through
 * saveFields, with a callback that sets showStatus to false.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ProfileNewClearStatus(
    private val saving: MutableState<Boolean>,
    private val showStatus: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val myId: String,
    private val dataState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // A call made while saving is true does nothing, so no second clear request starts during
        // a save.
        if (saving.value.not()) {
            val fields = JSONObject().put("statusEmoji", "").put("statusText", "").put("statusTs", 0)
            saveFields(scope, saving, ctx, myId, dataState, fields) { showStatus.value = false }
        }
    }
}
