/*
 * Click handler that deletes the files directly inside the outbox and imgcache cache folders, then
 * shows a toast with the total size in whole megabytes.
 */
package com.dalvanix.jialian

class ClearCacheAction(private val ctx: android.content.Context) : () -> Unit {
    override fun invoke() {
        try {
                            val dirs = listOf(java.io.File(ctx.cacheDir, "outbox"), java.io.File(ctx.cacheDir, "imgcache"))
                            var bytes = 0L
                            dirs.forEach { d -> d.listFiles()?.forEach { f -> bytes += f.length(); f.delete() } }
                            // Integer division truncates, so 1,572,864 bytes shows as 1 MB and
                            // anything under 1,048,576 bytes shows as 0.
                            android.widget.Toast.makeText(ctx, "已清理 ${bytes / 1024 / 1024} MB", android.widget.Toast.LENGTH_SHORT).show()
                        } catch (_: Exception) { RainToast.error(ctx, "清理失败") }
    }
}
