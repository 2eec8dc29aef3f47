/*
 * Closes the call-type picker by setting the shared Compose flag to false when invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ClosePickCallTypeAction(private val pickCallType: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickCallType.value = false
    }
}
