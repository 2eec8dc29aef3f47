/*
 * Dismiss handler that sets inviteOpen to false, but does nothing while inviteBusy is true.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class InviteCancel(
    private val inviteBusy: MutableState<Boolean>,
    private val inviteOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!inviteBusy.value) {
            inviteOpen.value = false
        }
    }
}
