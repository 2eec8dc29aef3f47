/*
 * Click handler that sets showDlQr to true so the download QR dialog shows.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class OpenDlQrAction(private val showDlQr: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDlQr.value = true
    }
}
