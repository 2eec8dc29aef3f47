/*
 * Renders the settings page as one scrolling column of grouped menu rows, each wired to an action
 * object. Dialogs open from remembered flag or string states. Three sub-screens replace the page
 * by returning early: permissions, feedback and invite. The call vibration, call speaker and chat
 * background settings live in the "rain" preferences, which are also passed to the dark-mode and
 * font actions.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 设置：资料、外观、提示音与通话、诊断与更新、下载链接、退出登录 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenProfile: (() -> Unit)?, onLogout: () -> Unit) {
    HideBottomBar()
    BackHandler { onBack() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { ctx.getSharedPreferences("rain", Context.MODE_PRIVATE) }
    val pickDark = remember { mutableStateOf(false) }
    val pickFont = remember { mutableStateOf(false) }
    // A non-empty value opens SoundPickerDialog, which receives this state. The two sound rows set
    // it.
    val soundPick = remember { mutableStateOf("") }
    // With nothing stored, vibration defaults to on and the speaker to off.
    val vib = remember { mutableStateOf(prefs.getBoolean("call_vibrate", true)) }
    val speaker = remember { mutableStateOf(prefs.getBoolean("call_speaker", false)) }
    val showDiag = remember { mutableStateOf(false) }
    val showPerms = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val showDlQr = remember { mutableStateOf(false) }
    val showInvite = remember { mutableStateOf(false) }
    val showLegal = remember { mutableStateOf(false) }
    val updInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val logoutConfirm = remember { mutableStateOf(false) }
    // Stores the picked URI string in AppSettings.chatBg for immediate use and under chatbg in
    // preferences. A cancelled pick has no data and changes nothing.
    val bgPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.data?.let { AppSettings.chatBg.value = it.toString(); prefs.edit().putString("chatbg", it.toString()).apply() }
    }
    // Returning the sub-screen's Unit result shows only that screen. Its close callback clears the
    // flag, so the main page composes again.
    if (showPerms.value) return PermissionsScreen { showPerms.value = false }
    if (showFeedback.value) return FeedbackScreen { showFeedback.value = false }
    if (showInvite.value) return InviteScreen(myShortId()) { showInvite.value = false }
    Column(Modifier.fillMaxSize().background(Palette.bg).verticalScroll(rememberScrollState())) {
        TopBar("设置", onBack)
        Group { MenuRow("个人资料", OpenProfileAction(onOpenProfile)) }
        Group {
            MenuRow("深色模式", OpenDarkPickerAction(pickDark))
            MenuRow("字体大小") { pickFont.value = true }
            // this here is the ColumnScope of the enclosing Group.
            MenuRow("选择聊天背景", PickChatBackgroundAction(this, ctx, bgPicker))
            MenuRow("恢复默认聊天背景", ClearChatBackgroundAction(prefs))
            MenuRow("清理缓存", ClearCacheAction(ctx))
            MenuRow("邀请好友", ShowInviteAction(showInvite))
        }
        Group {
            MenuRow("新消息提示音", PickNotifySoundAction(soundPick))
            MenuRow("来电铃声", PickRingSoundAction(soundPick))
            SwitchRow("来电振动", vib.value, CallVibrateSwitchAction(prefs, vib))
            SwitchRow("来电默认免提", speaker.value, CallSpeakerSwitchAction(prefs, speaker))
        }
        Group {
            MenuRow("系统权限管理", ShowPermsAction(showPerms))
            MenuRow("网络诊断", ShowDiagAction(showDiag))
            MenuRow("意见反馈", ShowFeedbackAction(showFeedback))
            MenuRow("开源许可", ShowLegalAction(showLegal))
            MenuRow("检查更新", CheckUpdateAction(scope, ctx, updInfo))
            MenuRow("复制下载链接", CopyDownloadLinkAction(ctx))
            MenuRow("下载二维码", OpenDlQrAction(showDlQr))
        }
        Group { MenuRow("退出登录") { logoutConfirm.value = true } }
    }
    // Modes are 0 to follow the system, 1 for dark and 2 for light. All three buttons sit inside
    // confirmButton.
    if (pickDark.value) AlertDialog(onDismissRequest = CloseDarkPickerAction(pickDark), title = { Text("深色模式") }, text = {}, confirmButton = {
        listOf(0 to "跟随系统", 1 to "深色", 2 to "浅色").forEach { (m, t) -> TextButton(onClick = ApplyDarkModeAction(m, prefs, pickDark)) { Text(t) } }
    })
    // Offers scales of 0.9, 1, 1.15 and 1.3, and closes the picker after applying one.
    if (pickFont.value) AlertDialog(onDismissRequest = { pickFont.value = false }, title = { Text("字体大小") }, text = {}, confirmButton = {
        listOf(0.9f to "小", 1f to "标准", 1.15f to "大", 1.3f to "特大").forEach { (s, t) ->
            TextButton(onClick = { ApplyFontScaleAction(s, prefs)(); pickFont.value = false }) { Text(t) }
        }
    })
    if (soundPick.value.isNotEmpty()) SoundPickerDialog(soundPick)
    // lines is remembered only while the dialog is composed, so each opening starts from the
    // placeholder and measures again.
    if (showDiag.value) {
        val lines = remember { mutableStateOf(listOf("正在测速…")) }
        LaunchedEffect(Unit) { lines.value = withContext(Dispatchers.IO) { measureEndpoints(listOf("服务器" to Api.base)) } }
        AlertDialog(onDismissRequest = HideDiagAction(showDiag), title = { Text("网络诊断") },
            text = { Column { lines.value.forEach { Text(it) } } },
            confirmButton = { TextButton(onClick = HideDiagAction(showDiag)) { Text("关闭") } })
    }
    if (showDlQr.value) AlertDialog(onDismissRequest = HideDlQrAction(showDlQr), title = { Text("扫码下载 rain") },
        text = { Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The QR bitmap is remembered, so it is made once per opening rather than on every
            // recomposition.
            Image(remember { Qr.make("${Api.base}/dl/").asImageBitmap() }, null, Modifier.size(220.dp))
            Text("${Api.base}/dl/", color = textGray, fontSize = 12.sp)
        } },
        confirmButton = { TextButton(onClick = HideDlQrAction(showDlQr)) { Text("关闭") } })
    if (showLegal.value) AlertDialog(onDismissRequest = { showLegal.value = false }, title = { Text("开源许可") },
        text = { Column { appLibs.forEach { Text("${it.name} ${it.version}（${it.license}）", fontSize = 13.sp) } } },
        confirmButton = { TextButton(onClick = { showLegal.value = false }) { Text("关闭") } })
    // A non-null update info shows UpdateDialog, and dismissing it clears the info.
    updInfo.value?.let { UpdateDialog(it) { updInfo.value = null } }
    if (logoutConfirm.value) AlertDialog(onDismissRequest = DismissLogoutAction(logoutConfirm),
        text = { Text("退出后不会删除任何历史数据，下次登录依然可以使用本账号。") },
        confirmButton = { TextButton(onClick = ConfirmLogoutAction(onLogout, logoutConfirm)) { Text("确定") } },
        dismissButton = { TextButton(onClick = DismissLogoutAction(logoutConfirm)) { Text("取消") } })
}

/**
 * Puts content on a card-colored block after a 10 dp gap. It runs in ColumnScope, so rows can use
 * weight.
 */
@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(10.dp))
    Column(Modifier.fillMaxWidth().background(Palette.card), content = content)
}

/**
 * The title takes the remaining width by weight, so the switch sits at the end. onChange receives
 * the new checked value.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Palette.text, fontSize = 16.sp)
        Switch(checked, onChange)
    }
}
