/*
 * Accepts one room invite. It sets the room id as the busy marker and runs the join call on the IO
 * dispatcher. On success it records the room as handled, removes the invite, shows a toast and
 * signals a local change. On failure it shows an error toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.text.isBlank
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 加入房间 */
internal class InviteJoinAction(
    private val iv: RoomInvite,
    private val scope: CoroutineScope,
    private val inviteBusy: MutableState<String>,
    private val handledInvites: SnapshotStateList<String>,
    private val invites: SnapshotStateList<RoomInvite>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // A non-blank busy value means an invite request is already running, so the tap is
        // ignored.
        if (inviteBusy.value.isBlank()) {
            inviteBusy.value = iv.roomId
            scope.launch {
                val ok = withContext(Dispatchers.IO) { Api.joinNow(iv.roomId) }
                // Cleared before the result check, so both outcomes release the busy state.
                inviteBusy.value = ""
                if (ok) {
                    handledInvites += iv.roomId
                    invites.remove(iv)
                    Toast.makeText(ctx, "已加入「${iv.name}」", Toast.LENGTH_SHORT).show()
                    SyncService.notifyLocalChange()
                } else {
                    Toast.makeText(ctx, "加入失败，请检查网络后重试", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
