package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class SetMomentDetailAction(
    private val n: JSONObject,
    private val detailDelegate: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        // Assigns n by reference, so later changes to n show through detailDelegate.
        detailDelegate.value = n
    }
}
