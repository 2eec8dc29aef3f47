package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class SetMomentDetailAction(
    private val notification: JSONObject,
    private val detail: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        // Assigns notification by reference, so later changes to it show through detail.
        detail.value = notification
    }
}
