/*
 * Renders the invite row at position pos of a lazy list. It reads that invite from items and hands
 * it to GroupInviteCard with its busy flag and with join and reject actions. The actions receive
 * the shared busy state, the handled-invites list and the invites list unchanged.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class InviteItemContent(val items: List<RoomInvite>, val inviteBusy: MutableState<String>, val scope: CoroutineScope, val handledInvites: SnapshotStateList<String>, val invites: SnapshotStateList<RoomInvite>, val context: Context) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, pos: Int) {
        val invite = items[pos]
        // Only the card whose roomId equals inviteBusy shows busy; a blank inviteBusy marks none.
        val busy: Boolean = inviteBusy.value == invite.roomId
        GroupInviteCard(invite, busy, InviteJoinAction(invite, scope, inviteBusy, handledInvites, invites, context), InviteRejectAction(invite, scope, inviteBusy, handledInvites, invites))
    }

}
