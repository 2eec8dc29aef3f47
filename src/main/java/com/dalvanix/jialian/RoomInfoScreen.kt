/*
 * Renders the group-info page for one room, keeping all of its state in remembered MutableStates.
 * On entry it loads the members, name, topic, owner and invite level. Power levels reload whenever
 * the member map or plVersion changes. Two full-screen modes replace the main page by returning
 * early: inviting friends, and picking a new owner before leaving. The main page shows the member
 * grid, editable name, topic and nickname rows, admin controls and leave or dissolve actions. Its
 * dialogs open when the click handlers set a nullable or non-empty state value, and close when
 * they clear it.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 群信息页：成员与身份，群名、群公告、我的群昵称，管理（管理员、移出、邀请权限、转让、解散）、邀请好友、退出 */
@Composable
fun RoomInfoScreen(roomId: String, onBack: () -> Unit, onLeft: () -> Unit, onOpenChat: (String, String) -> Unit) {
    HideBottomBar()
    val ctx = LocalContext.current
    // Holds per-room nicknames under the key nick_ followed by the room id.
    val prefs = remember { ctx.getSharedPreferences("rain", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Shorthand factory for string states. Each call makes a new state, so it is only called
    // inside remember.
    val s = { v: String -> mutableStateOf(v) }
    val members = remember { mutableStateOf(mapOf<String, String>()) }
    val powers = remember { mutableStateOf(mapOf<String, Int>()) }
    val myPL = remember { mutableIntStateOf(0) }
    // Only a key for the power-level effect and an argument to the admin and transfer handlers;
    // any change to its value reruns that load.
    val plVersion = remember { mutableIntStateOf(0) }
    // Level needed to invite. A value of 0 lets any member invite, which the switch below shows as
    // on.
    val inviteLv = remember { mutableIntStateOf(0) }
    val ownerId = remember { mutableStateOf<String?>(null) }
    val name = remember { s("") }; val topic = remember { s("") }; val topicShown = remember { s("") }
    val topicLoaded = remember { mutableStateOf(false) }; val topicExpanded = remember { mutableStateOf(false) }
    // A non-empty topicConflict opens the conflict dialog, while pendingTopic holds the user's own
    // text for it.
    val topicConflict = remember { s("") }; val pendingTopic = remember { s("") }
    // The nickname is read from local preferences only, not from the server.
    val nickname = remember { s(prefs.getString("nick_$roomId", "") ?: "") }
    val editing = remember { s("") }; val input = remember { s("") }
    val memberInfo = remember { mutableStateOf<String?>(null) }; val kickTarget = remember { mutableStateOf<String?>(null) }
    val transferConfirm = remember { mutableStateOf<String?>(null) }
    val transferPick = remember { mutableStateOf<Map<String, String>?>(null) }
    val confirmDissolve = remember { mutableStateOf(false) }
    val inviting = remember { mutableStateOf(false) }; val inviteList = remember { mutableStateOf(listOf<Friend>()) }
    // Keyed on roomId, so these loads run once per room. reloadMembers launches its own coroutine
    // and returns at once, so the member load overlaps the loads below. Those run in order and
    // stop at the first failure, leaving later fields at their defaults. A failure is only
    // recorded through Api.noteError.
    LaunchedEffect(roomId) {
        reloadMembers(scope, ctx, roomId, members, myPL)
        try {
            name.value = withContext(Dispatchers.IO, RoomInfoNameLoad(roomId))
            // topicShown keeps the last loaded copy of the topic and topicLoaded marks it valid;
            // both go to the save handler.
            topic.value = withContext(Dispatchers.IO, RoomInfoTopicLoad(roomId)); topicShown.value = topic.value; topicLoaded.value = true
            ownerId.value = withContext(Dispatchers.IO) { GroupOwnerSuspend(roomId)() }
            inviteLv.intValue = withContext(Dispatchers.IO) { InviteLevelSuspend(roomId)() }
        } catch (e: Exception) { Api.noteError("room info ${e.message}") }
    }
    // Reruns whenever the member map or plVersion changes. Each run calls the repair first and
    // then loads the level map, all on IO.
    LaunchedEffect(members.value, plVersion.intValue) { powers.value = withContext(Dispatchers.IO) { RepairPowerLevelsSuspend(roomId)(); loadPowerLevels(roomId, members, myPL) } }
    val me = Api.userId ?: ""
    // Owner rights need both things: being the recorded owner and holding level 100 or more. me
    // falls back to an empty string without a user id.
    val owner = ownerId.value == me && myPL.intValue >= 100
    // Maps a level to a label: 100 or more gives 群主, 50 to 99 gives 管理员, and lower gives none.
    // Members missing from powers count as 0, so 75 gives 管理员.
    val role = { u: String -> (powers.value[u] ?: 0).let { if (it >= 100) "群主" else if (it >= 50) "管理员" else "" } }
    // Invite mode replaces the whole screen and returns early, so the BackHandler and dialogs
    // below are not composed while it is open.
    if (inviting.value) {
        // Keyed on Unit, so the list loads each time invite mode is entered, not on every
        // recomposition.
        LaunchedEffect(Unit) { loadInviteList(members, inviteList) }
        Column(Modifier.fillMaxSize().background(Palette.bg)) {
            TopBar("邀请好友", CloseInviteAction(inviting))
            LazyColumn(Modifier.padding(horizontal = 16.dp)) { InviteListContent(inviteList, scope, ctx, roomId, inviting, members, myPL)(this) }
        }
        return
    }
    // A non-null map here means the owner is leaving and must choose a successor. The map is the
    // members minus me.
    if (transferPick.value != null) {
        Column(Modifier.fillMaxSize().background(Palette.bg)) {
            TopBar("选择新群主后退出", RoomInfoTransferPickClear(transferPick))
            LazyColumn(Modifier.padding(horizontal = 16.dp)) { RoomInfoTransferList(transferPick, scope, onLeft, ctx, roomId)(this) }
        }
        return
    }
    // Registered only for the main page; the two modes above supply their own back action through
    // TopBar.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("聊天信息(${members.value.size})", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().background(Palette.card).padding(12.dp)) {
                // chunked(5) lays members out five per row, so 12 members give rows of 5, 5 and 2.
                members.value.entries.chunked(5).forEach { row ->
                    Row {
                        row.forEach { (u, nm) ->
                            Column(Modifier.width(64.dp).clickable { memberInfo.value = u }.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Avatar(nm, size = 48, uid = u)
                                Text(nm, color = Palette.text, fontSize = 12.sp, maxLines = 1)
                                Text(role(u), color = weChatGreen, fontSize = 11.sp)
                            }
                        }
                    }
                }
                // Shown only when my level reaches the invite level. With the default of 0, every
                // member sees it.
                if (myPL.intValue >= inviteLv.intValue) Text("＋ 邀请好友", Modifier.clickable { inviting.value = true }.padding(8.dp), color = Palette.text, fontSize = 15.sp)
            }
            // Builds a click handler that opens the edit dialog for the given field, prefilled
            // with the value captured at composition.
            val edit = { what: String, v: String -> { editing.value = what; input.value = v } }
            MenuRow("群聊名称  ${name.value}", edit("name", name.value))
            MenuRow("群公告", edit("topic", topic.value))
            // Stays at two lines until tapped; the expanded state uses Int.MAX_VALUE as no limit.
            if (topic.value.isNotBlank()) Text(topic.value, Modifier.clickable(onClick = ToggleTopicExpandedAction(topicExpanded)).padding(horizontal = 16.dp),
                color = textGray, fontSize = 14.sp, maxLines = if (topicExpanded.value) Int.MAX_VALUE else 2)
            MenuRow("我在本群的昵称  ${nickname.value}", edit("nick", nickname.value))
            // Only admins, at level 50 and up, see the invite toggle. The new checked value goes
            // to toggleInviteLevel.
            if (myPL.intValue >= 50) Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("允许成员邀请", Modifier.weight(1f), color = Palette.text, fontSize = 16.sp)
                Switch(inviteLv.intValue == 0, { on -> scope.launch { toggleInviteLevel(on, ctx, roomId, inviteLv) } })
            }
            if (owner) MenuRow("解散群聊") { confirmDissolve.value = true }
            Text("退出群聊", Modifier.fillMaxWidth().clickable {
                // An owner with other members must first pick a new owner from everyone but me. An
                // owner alone, or any non-owner, leaves directly.
                if (owner && members.value.size > 1) transferPick.value = members.value - me else scope.launch { leaveRoomAndNotify(onLeft, ctx, roomId) }
            }.padding(16.dp), color = dangerRed, fontSize = 16.sp)
        }
    }
    // editing holds name, topic or nick, and any other non-empty value gets the nickname title.
    // The save handler receives every related state.
    if (editing.value.isNotEmpty()) AlertDialog(onDismissRequest = RoomInfoEditReset(editing),
        title = { Text(when (editing.value) { "name" -> "修改群聊名称"; "topic" -> "修改群公告"; else -> "我在本群的昵称" }) },
        text = { OutlinedTextField(input.value, RoomInfoInputChange(input)) },
        confirmButton = { TextButton(RoomInfoSaveClick(scope, input, prefs, roomId, ctx, editing, name, topicShown, topicLoaded, topicConflict, pendingTopic, topic, nickname, members)) { Text("保存") } },
        dismissButton = { TextButton(RoomInfoEditReset(editing)) { Text("取消") } })
    // Tapping outside does nothing, so the user must pick either their own text or the latest one.
    if (topicConflict.value.isNotEmpty()) AlertDialog(onDismissRequest = {},
        title = { Text("群公告已被他人修改") }, text = { Text("最新：${topicConflict.value}\n你的：${pendingTopic.value}") },
        confirmButton = { TextButton({ topicChangeClick(scope, pendingTopic, topicConflict, roomId, topic, topicShown) }) { Text("用我的") } },
        dismissButton = { TextButton({ resolveTopicConflict(topicConflict, topic, topicShown) }) { Text("用最新的") } })
    memberInfo.value?.let { memberId ->
        val nm = members.value[memberId] ?: memberId
        AlertDialog(onDismissRequest = clearMemberInfo(memberInfo), title = { Text(nm) }, confirmButton = {}, text = {
            Column {
                if (memberId != me) TextButton(roomInfoOpenAction(memberId, scope, memberInfo, nm, onOpenChat, ctx)) { Text("发消息") }
                // Owners see promote when the member is below 50 and demote otherwise, plus
                // transfer of ownership.
                if (owner && memberId != me) {
                    if ((powers.value[memberId] ?: 0) < 50) TextButton(SetAdminClick(scope, ctx, roomId, memberId, plVersion, memberInfo, members, myPL)) { Text("设为管理员") }
                    else TextButton(cancelAdminAction(scope, ctx, roomId, memberId, plVersion, memberInfo, members, myPL)) { Text("取消管理员") }
                    TextButton(TransferConfirmOpen(memberId, transferConfirm)) { Text("转让群主") }
                }
                // Kicking needs admin level and a strictly higher level than the target, so an
                // admin at 50 cannot kick another admin at 50.
                if (memberId != me && (powers.value[memberId] ?: 0) < myPL.intValue && myPL.intValue >= 50) TextButton(KickTargetSelector(memberId, memberInfo, kickTarget)) { Text("移出群聊", color = dangerRed) }
            }
        })
    }
    kickTarget.value?.let { userId ->
        AlertDialog(onDismissRequest = { clearKickTarget(kickTarget) }, text = { Text("确定将 ${members.value[userId] ?: userId} 移出群聊？") },
            confirmButton = { TextButton({ kickMemberClick(scope, ctx, roomId, userId, kickTarget, members, myPL) }) { Text("移出") } },
            dismissButton = { TextButton({ clearKickTarget(kickTarget) }) { Text("取消") } })
    }
    // The name falls back to the raw user id when the member is not in the map.
    transferConfirm.value?.let { newOwner ->
        val newOwnerName = members.value[newOwner] ?: newOwner
        AlertDialog(onDismissRequest = TransferConfirmDismiss(transferConfirm), text = { TransferConfirmText(newOwnerName) },
            confirmButton = { TransferOwnerButtonContent(scope, transferConfirm, ctx, newOwnerName, newOwner, roomId, ownerId, plVersion, memberInfo, members, myPL) },
            dismissButton = { CancelTransferButtonContent(transferConfirm) })
    }
    if (confirmDissolve.value) AlertDialog(onDismissRequest = RoomInfoDissolveDismiss(confirmDissolve), text = { Text("解散后所有成员将被移出，确定解散？") },
        confirmButton = { TextButton(DissolveClick(scope, confirmDissolve, ctx, onLeft, roomId)) { Text("解散") } },
        dismissButton = { TextButton(RoomInfoDissolveDismiss(confirmDissolve)) { Text("取消") } })
}
