/*
 * Decides whether a newer app version should be offered, and shows a dialog to download and
 * install it or to skip that version. offeredUpdate runs checkUpdate on the IO dispatcher. It
 * keeps the result only if its code is higher than the installed version code and is not the code
 * saved as skip_version. In the dialog, progress -1 means nothing has started. Any value of 0 or
 * more shows the progress bar and speed text, disables the install button and blocks dismissal by
 * outside taps.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 启动时提示的新版本：比本机新且不是用户跳过的版本（prefs skip_version） */
suspend fun offeredUpdate(ctx: Context): UpdateInfo? = withContext(Dispatchers.IO) { checkUpdate() }
    ?.takeIf { it.code > Updates.versionCode(ctx) && it.code != ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).getInt("skip_version", 0) }

/** 新版本对话框：更新说明、下载进度与速度、安装权限入口、跳过此版本 */
@Composable
fun UpdateDialog(info: UpdateInfo, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at -1. It is passed, together with startTs and speed, to the install click handler
    // that changes them.
    val progress = remember { mutableIntStateOf(-1) }
    val startTs = remember { mutableLongStateOf(0L) }
    val speed = remember { mutableStateOf("") }
    // Outside taps dismiss the dialog only while progress is still -1.
    AlertDialog(onDismissRequest = { if (progress.intValue < 0) onDismiss() }, title = { Text("发现新版本 v${info.name}") },
        text = { Column {
            Text(info.notes)
            if (progress.intValue >= 0) { LinearProgressIndicator(progress = UpdateDialogProgress(progress)); Text(speed.value) }
            // Appears whenever Updates.canInstall returns false, and is checked again on each
            // recomposition.
            if (!Updates.canInstall(ctx)) TextButton(onClick = UpdateDialogOpenPermission(ctx)) { Text("允许安装未知应用") }
        } },
        confirmButton = { TextButton(onClick = UpdateDialogInstallClick(ctx, scope, progress, startTs, onDismiss, info, speed), enabled = progress.intValue < 0) { UpdateDialogButtonText(progress) } },
        dismissButton = { TextButton(onClick = UpdateDialogSkipClick(ctx, info, onDismiss)) { Text("跳过此版本") } })
}
