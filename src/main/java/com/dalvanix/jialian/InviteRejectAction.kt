/*
 * Rejects a room invite behind the same busy guard as joining. The reject call runs on the IO
 * dispatcher. Afterwards the room is marked handled, its invite is removed and a local change is
 * signalled.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.text.isBlank
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 拒绝房间邀请 */
internal class InviteRejectAction(
    private val iv: RoomInvite,
    private val scope: CoroutineScope,
    private val inviteBusy: MutableState<String>,
    private val handledInvites: SnapshotStateList<String>,
    private val invites: SnapshotStateList<RoomInvite>,
) : () -> Unit {
    override fun invoke() {
        if (inviteBusy.value.isBlank()) {
            inviteBusy.value = iv.roomId
            scope.launch {
                // The result is not read, so the steps below run whatever the call returns.
                withContext(Dispatchers.IO) { Api.rejectInvite(iv.roomId) }
                inviteBusy.value = ""
                handledInvites += iv.roomId
                invites.remove(iv)
                SyncService.notifyLocalChange()
            }
        }
    }
}
