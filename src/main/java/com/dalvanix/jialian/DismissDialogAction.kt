package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private class DismissDialogAction(private val dialog: MutableState<String>) : () -> Unit {
    /**
     * Sets the same empty value that a successful security save leaves.
     */
    override fun invoke() { dialog.value = "" }
}
