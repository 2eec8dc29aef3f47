/*
 * Collects a backup password, opens the system document picker, and runs `ChatBackup` export or
 * import on a background thread, then reports the result on screen. Both buttons check that the
 * password has at least 6 characters before opening a picker. The picker's result callback then
 * hands the chosen Uri to `runExport` or `runImport`. Those start a coroutine that sets `busy`,
 * which disables both buttons, and write progress and outcome into `status`. `password`, `status`
 * and `busy` are local remembered state shared by the buttons, the helpers and the status text.
 */
package com.dalvanix.jialian

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 聊天记录导出 / 迁移页面。
 *
 * 流程：用户填写备份密码 → 弹系统文档选择器选保存位置（导出）
 *      或弹系统文档选择器选已备份文件（导入）。文件名建议
 *      `rain-chat-YYYYMMDD-HHmm.rainchat`，读写由 [ChatBackup] 完成。
 *
 * 密码只保存在本页面的状态里，离开页面即清空。
 */
@Composable
fun ChatExportScreen(onBack: () -> Unit) {
    HideBottomBar()
    // The system back gesture calls the same `onBack` as the top bar's back action.
    BackHandler(onBack = onBack)

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The password exists only in this remembered state. Input is cut to 64 characters in
    // `onValueChange`.
    var password by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // While true, both buttons are disabled, so a second export or import cannot start. It is
    // reset after both the success and failure paths.
    var busy by remember { mutableStateOf(false) }

    // The length is checked again here, when the picker returns, not only when the button is
    // pressed.
    fun runExport(uri: Uri) {
        if (password.length < 6) {
            status = "导出密码至少 6 位"
            return
        }
        scope.launch {
            busy = true
            status = "正在导出…"
            try {
                // File I/O and encryption run on `Dispatchers.IO`. `withContext` returns the
                // message count to this coroutine, so the state updates happen back on the
                // composition's scope.
                val n = withContext(Dispatchers.IO) { ChatBackup.export(ctx, uri, password) }
                status = "已导出 $n 条消息（AES-256-GCM 加密）"
            } catch (e: Exception) {
                // `e.message` can be null, so a generic fallback text is shown instead.
                status = "导出失败：${e.message ?: "未知错误"}"
            }
            busy = false
        }
    }

    // There is no length check here. It relies on the check in the import button's `onClick`
    // before the picker is opened.
    fun runImport(uri: Uri) {
        scope.launch {
            busy = true
            status = "正在校验并导入…"
            try {
                val n = withContext(Dispatchers.IO) { ChatBackup.import(ctx, uri, password) }
                status = "已导入 $n 条消息到本机；服务端历史仍会正常同步"
            } catch (e: Exception) {
                // Every exception gets the same text, whatever its real cause, so the underlying
                // message is not shown.
                status = "导入失败：密码错误或文件损坏"
            }
            busy = false
        }
    }

    // 导出：CreateDocument 返回写入目标 Uri
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri != null) runExport(uri)
    }

    // 导入：OpenDocument 返回源 Uri
    val openLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) runImport(uri)
    }

    Column(
        Modifier.fillMaxSize().background(Palette.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar("聊天记录迁移", onBack)

        // `weight(1f)` gives this column the height left under the top bar. This bounded height
        // lets `verticalScroll` work inside the outer `Column`.
        Column(
            Modifier.fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("导出 / 迁移聊天记录",
                color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                "把本机聊天记录导出为一个加密文件，换手机后可导入。\n" +
                "文件使用 AES-256-GCM 加密，密码只保存在你脑子里；忘记密码无法恢复。\n" +
                "媒体原文件不导出，只保留媒体链接；链接受服务器保留期限制。",
                color = textGray, fontSize = 13.sp, lineHeight = 21.sp
            )
            Spacer(modifier = Modifier.height(18.dp))

            OutlinedTextField(
                value = password,
                onValueChange = { password = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("备份密码（至少 6 位）") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )

            Spacer(modifier = Modifier.height(18.dp))
            Button(
                onClick = {
                    if (password.length < 6) {
                        status = "导出密码至少 6 位"
                    } else {
                        // 默认文件名只是建议，用户可在文档选择器里修改
                        val ts = SimpleDateFormat("yyyyMMdd-HHmm", Locale.getDefault()).format(Date())
                        createLauncher.launch("rain-chat-$ts.rainchat")
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !busy,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = weChatGreen)
            ) { Text("导出到文件") }

            Spacer(modifier = Modifier.height(10.dp))
            TextButton(
                onClick = {
                    if (password.length < 6) {
                        // This is the same 6-character rule as export, but with a different
                        // prompt. The import password must match the one used at export.
                        status = "请先输入备份密码"
                    } else {
                        openLauncher.launch(arrayOf("*/*"))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text("从备份文件导入", color = weChatGreen) }

            // Status starts as an empty string, so nothing is shown until the first action.
            if (status.isNotBlank()) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    status,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (status.contains("失败")) Color(0xFFE64340) else textGray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(modifier = Modifier.height(28.dp))
            Text(
                "说明：这是第一版，只迁移本机已缓存的文字/图片链接/文件信息，不含媒体原文件；" +
                "不同账号之间导入可能显示“我/对方”角色不一致，建议同账号换机时使用。",
                color = textGray, fontSize = 12.sp, lineHeight = 18.sp
            )
        }
    }
}
