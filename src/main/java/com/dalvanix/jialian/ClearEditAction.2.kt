package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ClearEditAction(
    private val edit: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Clears even while a save is running, unlike ClearEditIfIdleAction.
        edit.value = ""
    }
}
