/*
 * Click handler that passes its captured scope, context, state flags and id to doInvite.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class InviteClick(
    private val id: String,
    private val inviteBusy: MutableState<Boolean>,
    private val callScope: CoroutineScope,
    private val ctx: Context,
    private val inviteOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A click is dropped while inviteBusy is true, the same guard that InviteCancel uses.
        if (!inviteBusy.value) {
            doInvite(callScope, inviteBusy, ctx, inviteOpen, id)
        }
    }
}
