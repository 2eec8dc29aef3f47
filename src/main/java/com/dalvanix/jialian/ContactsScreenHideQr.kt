/*
 * Callback that hides the QR view by setting shared showQr state to false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ContactsScreenHideQr(private val showQr: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showQr.value = false }
}
