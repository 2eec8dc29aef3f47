/*
 * Copies a picked video into one fixed cache file, checks its size, and then writes its duration,
 * codec, file, first thumbnail and trim flag into Compose state holders. busy is true for the
 * whole call and is cleared in finally. An exception from copying, from the checks, or from
 * videoDuration or videoCodec is stored in error, and the state updates after it are skipped.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPickedVideo(
    ctx: android.content.Context,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    uri: Uri,
    durationMs: MutableLongState,
    trimStartMs: MutableLongState,
    codecMime: MutableState<String?>,
    fileState: MutableState<File?>,
    thumbState: MutableState<Bitmap?>,
    autoTrim: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    status.value = "正在读取视频…"
    try {
        val local: File = File(ctx.cacheDir, "video_src.mp4")
        try {
            // Every pick reuses the same cache path, so the previous copy is removed before the
            // new one is written.
            local.delete()
        } catch (_: Exception) {
        }

        // Copy the picked content into the local cache file off the main thread
        withContext(Dispatchers.IO) {
            // If openInputStream returns null, nothing is copied here.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                local.outputStream().use { output -> input.copyTo(output) }
            }
        }
        if (!local.exists() || local.length() <= 0) throw RuntimeException("读取视频失败")
        // The limit is 500 MiB, which is 524,288,000 bytes.
        if (local.length() > 500L * 1024 * 1024) throw RuntimeException("视频文件太大，请先压缩")

        val dur = videoDuration(local)
        durationMs.longValue = dur
        // A newly loaded video always restarts the trim window at zero.
        trimStartMs.longValue = 0L
        codecMime.value = videoCodec(local)
        fileState.value = local

        // Thumbnail is optional; failures are ignored
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(local.absolutePath)
            // With no time argument the retriever returns a representative frame, and a null
            // result leaves the thumbnail null.
            val bmp: Bitmap? = r.getFrameAtTime()
            thumbState.value = bmp
        } catch (_: Exception) {
        } finally {
            try {
                r.release()
            } catch (_: Exception) {
            }
        }

        // The test is strict: 60,000 ms does not turn on trimming, but 60,001 ms does.
        autoTrim.value = dur > 60_000L
        status.value = if (autoTrim.value) "视频超过 60 秒，可拖动选择要截取的 60 秒片段" else ""
    } catch (e: Exception) {
        // State written before the failure keeps its new values.
        error.value = e.message ?: "读取失败"
    } finally {
        busy.value = false
    }
}
