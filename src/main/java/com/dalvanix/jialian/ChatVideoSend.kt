/*
 * Copies the picked video into a cache file off the main thread, refuses it above Media.maxBytes,
 * then reads the duration from the original uri and uploads the copy. Any failure becomes a toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 聊天发视频：先复制到缓存文件，检查体积上限，读取时长后上传；结束后删除临时文件。
suspend fun sendChatVideo(ctx: Context, uri: Uri, roomId: String) {
    val tmp = File(ctx.cacheDir, "updates/pick_${System.currentTimeMillis()}.mp4")
    try {
        try {
            withContext(Dispatchers.IO) { copyVideo(ctx, uri, tmp) }
            // 超过上限则放弃发送。
            if (tmp.length() > Media.maxBytes) throw Media.TooLargeException(Media.maxBytes)
            val dur = withContext(Dispatchers.IO) { readVideoDuration(ctx, uri) }
            withContext(Dispatchers.IO) { sendVideoMessage(ctx, roomId, tmp, dur) }
        } catch (e: Media.TooLargeException) {
            // The size shown is the copy's length, read before finally deletes it; dividing by
            // 1048576 gives whole MB, so 1.9 MB shows as 1.
            Toast.makeText(
                ctx,
                "视频太大（${tmp.length() / 1048576} MB），上限 ${e.limit / 1048576} MB",
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Toast.makeText(ctx, "视频发送失败：${e.message ?: "请重试"}", Toast.LENGTH_SHORT).show()
        }
    } finally {
        try {
            tmp.delete()
        } catch (e: Exception) {
        }
    }
}
