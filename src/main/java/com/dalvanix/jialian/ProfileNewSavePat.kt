/*
 * Saves the pat text as the patText field through saveFields, with a callback that sets showPat to
 * false.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ProfileNewSavePat(
    private val patInput: MutableState<String>,
    private val showPat: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val ctx: Context,
    private val myId: String,
    private val dataState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // Trimming drops leading and trailing whitespace, so "  hi " is sent as "hi" and input of
        // only spaces is sent as an empty string.
        val fields = JSONObject().put("patText", patInput.value.trim())
        saveFields(scope, saving, ctx, myId, dataState, fields) { showPat.value = false }
    }
}
