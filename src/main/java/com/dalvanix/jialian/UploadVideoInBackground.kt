/*
 * Prepares a picked video for background upload and reports progress through the Compose states it
 * is given. A clip longer than 60000 ms, or one that is not AVC, is first cut and converted by
 * trimToMp4. The result is copied to a uniquely named file under filesDir/video_pending and handed
 * to a WorkManager job together with the caption, the capped duration and the token. If any
 * exception is thrown, its message goes to error and busy is cleared.
 */
package com.dalvanix.jialian

import android.content.Context
import android.media.MediaFormat
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadVideoInBackground(
    ctx: Context,
    fileState: MutableState<File?>,
    durationMs: MutableLongState,
    codecMime: MutableState<String?>,
    status: MutableState<String>,
    trimStartMs: MutableLongState,
    caption: MutableState<String>,
    pendingWorkId: MutableState<UUID?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // fileState must hold a file. A null makes !! throw, and the catch below turns that into
        // an error message.
        var uploadFile = fileState.value!!
        // Trim and remux unless the clip is within the limit and already AVC.
        val needProcess = (durationMs.longValue > 60000L) ||
            (codecMime.value != MediaFormat.MIMETYPE_VIDEO_AVC)
        if (needProcess) {
            status.value = if (durationMs.longValue > 60000L) {
                "正在截取所选片段并转码…"
            } else {
                "正在转码…"
            }
            val maxMs = 60000L
            // Example: for a 150000 ms clip, trimStartMs 120000 stays at 120000 and trimTo becomes
            // 150000, so 30 s are kept. A start of 200000 is clamped to 149000.
            val trimFrom = if (durationMs.longValue > maxMs) {
                trimStartMs.longValue.coerceIn(
                    0L,
                    (durationMs.longValue - 1000L).coerceAtLeast(0L)
                )
            } else {
                // A short clip only needs conversion, so the whole clip is kept.
                0L
            }
            val trimTo = if (durationMs.longValue > maxMs) {
                (trimFrom + maxMs).coerceAtMost(durationMs.longValue)
            } else {
                durationMs.longValue
            }
            uploadFile = trimToMp4(ctx, fileState.value!!, trimFrom, trimTo)
        }

        status.value = "准备后台上传…"
        // The reported duration is the source length capped at 60000 ms, not the length of the
        // trimmed window.
        val dur = kotlin.math.min(durationMs.longValue, 60000L)
        val token = Api.token
        // A missing token stops here, before anything is copied or queued.
        if (token.isNullOrBlank()) throw RuntimeException("登录状态失效，请重新登录")

        // Copy to stable internal storage; the worker uploads from this copy.
        val stableDir = File(ctx.filesDir, "video_pending").apply { mkdirs() }
        val stableFile = File(stableDir, "upload-${UUID.randomUUID()}.mp4")
        // The copy runs on the IO dispatcher. Because the name is random, overwrite only matters
        // if that name already exists.
        withContext(Dispatchers.IO) { uploadFile.copyTo(stableFile, overwrite = true) }

        // The job waits for a connected network. Any retries it requests back off exponentially
        // from 30 seconds.
        val work = OneTimeWorkRequest.Builder(VideoUploadWorker::class.java)
            .setInputData(
                workDataOf(
                    "path" to stableFile.absolutePath,
                    "caption" to caption.value.trim(),
                    "duration" to dur,
                    "token" to token
                )
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(ctx).enqueue(work)
        // The id is stored so the queued job can be looked up later.
        pendingWorkId.value = work.id
        status.value = "已加入后台上传队列，可以退出此页"
    } catch (e: Exception) {
        error.value = e.message ?: "发布失败"
        // busy is reset only on failure. After a successful enqueue it is left as it was.
        busy.value = false
    }
}
