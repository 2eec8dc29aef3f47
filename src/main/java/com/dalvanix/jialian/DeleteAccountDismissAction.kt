package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

// Closes the confirmation dialog unless a deletion is still running.
internal class DeleteAccountDismissAction(
    private val busy: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // While busy is true, dismiss requests are ignored and the dialog stays open.
        if (!busy.value) {
            confirm.value = false
        }
    }
}
