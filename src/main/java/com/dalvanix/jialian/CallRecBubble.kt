/*
 * Shows a call-record message as a tappable line. A tap loads the room's members on IO and removes
 * the own account. Group rooms then get a member-picker dialog; any other room gets a voice/video
 * choice aimed at the remaining member. callChoice and memberPick drive the two dialogs, and their
 * dismiss and click handlers are separate action objects.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 通话记录气泡（rain.callrec）：私聊里点开选语音 / 视频回拨，群里点开选一位成员发起通话 */
@Composable
fun CallRecBubble(m: ChatMsg, roomId: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val callChoice = remember { mutableStateOf(false) }
    val memberPick = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    val peer = remember { mutableStateOf("") }
    Text("📞 ${m.text}", color = Palette.text, fontSize = 16.sp, modifier = Modifier.clickable {
        scope.launch {
            // A failed member lookup yields an empty list. The second element of each pair is used
            // as the display name.
            val others = try { withContext(Dispatchers.IO) { Api.members(roomId) }.filterKeys { it != Api.userId }.toList() } catch (_: Exception) { emptyList() }
            // Only a stored kind of GROUP opens the picker; every other kind is treated as a
            // one-to-one room.
            if (RoomKind.stored(roomId) == RoomKind.GROUP) memberPick.value = others
            else { peer.value = others.firstOrNull()?.second.orEmpty(); callChoice.value = true }
        }
    })
    // The confirm button is empty because the two rows act as the choices.
    if (callChoice.value) AlertDialog(onDismissRequest = BubbleCallChoiceHide(callChoice), confirmButton = {}, text = {
        Column {
            Text("语音通话", fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = BubbleCallStartAudio(ctx, roomId, peer.value, callChoice)).padding(12.dp))
            Text("视频通话", fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = BubbleCallStartVideo(ctx, roomId, peer.value, callChoice)).padding(12.dp))
        }
    })
    // The picker shows whenever memberPick is non-null, even for an empty list.
    memberPick.value?.let { list ->
        AlertDialog(onDismissRequest = BubbleMemberPickClear(memberPick), confirmButton = {}, title = { Text("选择成员") }, text = {
            Column { list.forEach { p -> Text(p.second, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = BubbleMemberPickJoinClick(scope, memberPick, ctx, p)).padding(12.dp)) } }
        })
    }
}
