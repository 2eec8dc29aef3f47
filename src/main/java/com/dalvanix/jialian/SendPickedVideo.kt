/*
 * Copies a picked video to a timestamped cache file, checks its size, reads its duration and hands
 * it to the outbox, all on the IO dispatcher; failures become toasts and the copy is deleted
 * afterwards.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPickedVideo(ctx: Context, uri: Uri, roomId: String) {
    val tmp = File(ctx.cacheDir, "updates/pick_${System.currentTimeMillis()}.mp4")
    try {
        withContext(Dispatchers.IO) { copyVideoToFile(ctx, uri, tmp) }
        // The limit is checked on the copied bytes, before any duration read or upload work.
        if (tmp.length() > Media.maxBytes) throw Media.TooLargeException(Media.maxBytes)
        val dur = withContext(Dispatchers.IO) { readVideoDuration(ctx, uri) }
        withContext(Dispatchers.IO) { sendVideoMessage(ctx, roomId, tmp, dur) }
    } catch (e: Media.TooLargeException) {
        // Integer division truncates, so a 5.9 MB file shows as 5 MB.
        val mb = tmp.length() / (1024 * 1024)
        Toast.makeText(ctx, "视频太大（${mb} MB），上限 ${e.limit / (1024 * 1024)} MB", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, "视频发送失败：${e.message ?: "请重试"}", Toast.LENGTH_SHORT).show()
    } finally {
        try {
            // Swallowed so a failed cleanup cannot replace the toast already shown.
            tmp.delete()
        } catch (e: Exception) {
        }
    }
}
