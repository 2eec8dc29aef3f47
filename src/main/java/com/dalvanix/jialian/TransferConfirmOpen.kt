/*
 * Opens the transfer confirmation by storing this member's id in transferConfirm.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class TransferConfirmOpen(private val memberId: String, private val transferConfirm: MutableState<String?>) : () -> Unit {
    override fun invoke() { transferConfirm.value = memberId }
}
