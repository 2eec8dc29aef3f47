package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** Closes the call-type chooser without starting a call. */
internal class PickCallTypeDismiss(
    private val pickCallType: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the chooser; no call starts and no other state changes.
     */
    override fun invoke() {
        pickCallType.value = false
    }
}
