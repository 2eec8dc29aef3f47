/*
 * Shows one friend's profile and settings. Name, remark and blocked state are loaded once per uid
 * on IO, and a failed load keeps the defaults, where the name is the uid. Menu taps launch
 * coroutines in the screen's scope. The remark dialog and the call-type picker are driven by the
 * editing and pickCallType flags.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

/** 好友资料与设置：备注、发消息、音视频通话、黑名单、删除 */
@Composable
fun FriendSettingsScreen(uid: String, onBack: () -> Unit, onChat: (String, String) -> Unit) {
    HideBottomBar(); BackHandler(onBack = onBack)
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(uid) }; val remark = remember { mutableStateOf("") }
    val blocked = remember { mutableStateOf(false) }; val editing = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }; val pickCallType = remember { mutableStateOf(false) }
    LaunchedEffect(uid) {
        try {
            val o = withContext(Dispatchers.IO) { FriendSettingsInfoRequest(uid)() }
            // A missing name falls back to the uid, a missing remark to empty, and a missing
            // blocked flag to false.
            name.value = o.optString("name", uid); remark.value = o.optString("remark"); blocked.value = o.optBoolean("blocked")
        } catch (_: Exception) {}
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("资料设置", onBack)
        Row(Modifier.fillMaxWidth().background(Palette.card).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar is keyed by the full id built from uid and labeled with the remark if one
            // is set, otherwise the nickname.
            Avatar(remark.value.ifBlank { name.value }, 56, Api.fullId(uid)); Spacer(Modifier.width(12.dp))
            Column {
                Text(remark.value.ifBlank { name.value }, color = Palette.text, fontSize = 18.sp)
                Text("昵称：${name.value}  rain 号：$uid", color = Palette.sub, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Column(Modifier.background(Palette.card)) {
            MenuRow("设置备注") { input.value = remark.value; editing.value = true }
            MenuRow("发消息") { scope.launch { FriendChatOpener(uid, onChat, remark, name)() } }
            MenuRow("音视频通话") { pickCallType.value = true }
            MenuRow(if (blocked.value) "移出黑名单" else "加入黑名单") {
                // The wanted state is computed before the launch, from the value shown when the
                // row was tapped.
                val b = !blocked.value
                // After the request, blocked is read back from the server rather than set to b. If
                // that read fails, it keeps its current value.
                scope.launch { friendBlockAndToast(ctx, b, uid); blocked.value = runCatching { withContext(Dispatchers.IO) { FriendSettingsInfoRequest(uid)() }.optBoolean("blocked") }.getOrDefault(blocked.value) }
            }
            MenuRow("删除好友") { scope.launch { deleteFriend(ctx.getSharedPreferences("rain", Context.MODE_PRIVATE), uid, ctx, onBack) } }
        }
    }
    // Save and cancel hide the dialog through their own actions. The field edits input, which was
    // seeded from the current remark when the dialog opened.
    if (editing.value) AlertDialog(onDismissRequest = FriendEditingOff(editing),
        confirmButton = { TextButton(FriendRemarkSaveAction(scope, input, ctx, uid, remark, editing)) { Text("保存") } },
        dismissButton = { TextButton(FriendEditingOff(editing)) { Text("取消") } },
        title = { Text("设置备注") },
        text = { OutlinedTextField(input.value, FriendInputChange(input), singleLine = true, placeholder = { Text("备注名") }) })
    // Dismissing clears the picker flag. The confirm slot starts a video call and the dismiss slot
    // starts a voice call, and each closes the picker first.
    if (pickCallType.value) AlertDialog(onDismissRequest = { pickCallType.value = false },
        confirmButton = { TextButton(DirectVideoCallAction(pickCallType, scope, uid, ctx, remark, name)) { Text("视频通话") } },
        dismissButton = { TextButton(DirectAudioCallAction(pickCallType, scope, uid, ctx, remark, name)) { Text("语音通话") } },
        title = { Text("音视频通话") })
}
