/*
 * Handles the update button click: without install permission it opens the permission request and
 * stops; otherwise it sets progress to 0, stamps the start time and runs UpdateDownloadJob on the
 * IO dispatcher, which shares those states and the speed text.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UpdateDialogInstallClick(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val progress: MutableIntState,
    private val startTs: MutableLongState,
    private val onDismiss: () -> Unit,
    private val info: UpdateInfo,
    private val speedText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // 先检查安装权限
        if (!Updates.canInstall(ctx)) {
            Updates.requestInstallPermission(ctx)
            RainToast.success(ctx, "请允许安装未知应用后再点更新")
            return
        }
        progress.intValue = 0
        startTs.longValue = System.currentTimeMillis()
        scope.launch {
            val out = File(ctx.cacheDir, "updates/rain.apk")
            val ok = withContext(Dispatchers.IO) {
                UpdateDownloadJob(out, info, progress, startTs, speedText).run()
            }
            // Either outcome resets progress to -1 so the button goes back to its idle label, and
            // only a successful download dismisses the dialog and installs the file.
            if (ok) { progress.intValue = -1; onDismiss(); Updates.install(ctx, out) }
            else { progress.intValue = -1; RainToast.error(ctx, "下载失败，请检查网络后重试") }
        }
    }
}
