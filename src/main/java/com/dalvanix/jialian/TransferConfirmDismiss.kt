/*
 * Click handler object that clears the transfer confirmation by nulling transferConfirm.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class TransferConfirmDismiss(private val transferConfirm: MutableState<String?>) : () -> Unit {
    override fun invoke() { transferConfirm.value = null }
}
