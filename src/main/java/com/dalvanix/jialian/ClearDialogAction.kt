/*
 * Click handler that resets the dialog state to the empty string.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ClearDialogAction(private val dialog: MutableState<String>) : () -> Unit { override fun invoke() { dialog.value = "" } }
