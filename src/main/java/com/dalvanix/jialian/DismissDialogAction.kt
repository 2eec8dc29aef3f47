/*
 * Resets the shared dialog state to an empty string when invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class DismissDialogAction(private val dialog: MutableState<String>) : () -> Unit {
    override fun invoke() { dialog.value = "" }
}
