/*
 * Sends a picked audio file into a room: it reads the bytes off the main thread and rejects empty
 * or oversized input with an error toast. It then writes the bytes to a cache file, measures the
 * duration from that file, queues it in Outbox and pumps the queue. Any exception ends in a short
 * failure toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Send a picked audio file for [roomId] — size-check it, record its duration, then queue the upload. */
suspend fun sendPickedAudio(ctx: Context, uri: Uri, roomId: String) {
    try {
        // Every call uses this same fixed cache path.
        val tmp = File(ctx.cacheDir, "updates/music.tmp"); tmp.parentFile?.mkdirs()
        val bytes = withContext(Dispatchers.IO) { readAudioBytes(ctx, uri) }
        if (bytes == null || bytes.isEmpty()) { RainToast.error(ctx, "读取音频失败"); return }
        if (bytes.size > Media.maxBytes) { RainToast.error(ctx, "文件太大"); return }
        val mime = ctx.contentResolver.getType(uri) ?: "audio/mpeg"
        withContext(Dispatchers.IO) { writeAudioFile(tmp, bytes) }
        // The duration is read from the written file, so the write above must come first.
        val dur = withContext(Dispatchers.IO) { audioDuration(tmp) }
        Outbox.enqueueMediaFile(ctx, roomId, "audio", tmp, mime, JSONObject().put("duration", dur))
        Outbox.pump(ctx)
        RainToast.success(ctx, "音乐已发送")
    } catch (e: Exception) {
        Toast.makeText(ctx, "发送失败：" + (e.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
