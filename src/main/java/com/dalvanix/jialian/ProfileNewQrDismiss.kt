/*
 * Dismiss callback that sets showMyQr to false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewQrDismiss(
    private val showMyQr: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showMyQr.value = false }
}
