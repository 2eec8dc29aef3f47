/*
 * Click handler whose only effect is setting the pickCall flag to false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class PickCallDismiss(private val pickCall: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickCall.value = false
    }
}
