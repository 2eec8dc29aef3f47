/*
 * Click handler that copies the download page address, Api.base followed by /dl/, to the clipboard
 * and shows it in a toast.
 */
package com.dalvanix.jialian

/** 复制APP下载链接（点击处理） */
class CopyDownloadLinkAction(private val ctx: android.content.Context) : () -> Unit {
    override fun invoke() {
        try {
            // 原生复制到剪贴板
            val cm = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("rain", "${Api.base}/dl/"))
            android.widget.Toast.makeText(ctx, "已复制：${Api.base}/dl/", android.widget.Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            // If clipboard access throws, the address still appears in a long toast so the user
            // can read it.
            android.widget.Toast.makeText(ctx, "${Api.base}/dl/", android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
