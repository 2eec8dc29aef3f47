/*
 * Zero-argument callable that sets the shared showQr state to false when invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private class CloseQrAction(private val showQr: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showQr.value = false }
}
