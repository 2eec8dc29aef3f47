/*
 * Confirm-tap handler for ownership transfer. In invoke, transferConfirm is nulled synchronously
 * first, so the confirmation state is cleared before the asynchronous transfer begins. A coroutine
 * in scope then runs transferOwnerCoroutine.
 */
package com.dalvanix.jialian

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TransferOwnerClick(
    private val scope: CoroutineScope,
    private val transferConfirm: MutableState<String?>,
    private val ctx: Context, private val newOwnerName: String, private val newOwner: String,
    private val roomId: String, private val ownerId: MutableState<String?>,
    private val plVersion: MutableIntState, private val memberInfo: MutableState<String?>,
    private val members: MutableState<Map<String, String>>, private val myPL: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        transferConfirm.value = null
        // Launching returns immediately; the transfer result arrives later through the toast and
        // the state updates in transferOwnerCoroutine.
        scope.launch {
            transferOwnerCoroutine(ctx, newOwnerName, newOwner, roomId, ownerId, plVersion, memberInfo, scope, members, myPL)
        }
    }
}
