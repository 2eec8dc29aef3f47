package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SaveTextAction(
    private val edit: MutableState<String>,
    private val input: MutableState<String>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val onSaved: (JSONObject) -> Unit,
    private val context: Context,
    private val myId: String,
    private val info: MutableState<JSONObject>,
) : () -> Unit {
    /**
     * Reads edit and input when pressed, not when this action is built.
     */
    override fun invoke() {
        // 正在编辑 region 时保存 "region"，否则保存 "signature"。
        val key = if (edit.value == "region") "region" else "signature"
        // Input is trimmed first, so surrounding spaces are never saved.
        val patch = JSONObject().put(key, input.value.trim())
        saveMoreInfo(scope, saving, onSaved, context, myId, info, edit, patch)
    }
}
