package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the copied video and stores its url, then its duration and thumbnail; errors become toasts instead of being
 * thrown.
 */
suspend fun uploadMomentVideo(
    ctx: Context,
    uri: Uri,
    pendingVideo: MutableState<String?>,
    pendingDur: MutableLongState,
    pendingThumb: MutableState<String>,
    uploadingVideo: MutableState<Boolean>
) {
    val f = File(ctx.cacheDir, "updates/moment_${System.currentTimeMillis()}.mp4")
    try {
        pendingVideo.value = withContext(Dispatchers.IO) { uploadVideo(ctx, uri, f) }
        // Duration and thumbnail are optional; failures here are ignored
        try {
            val vm = withContext(Dispatchers.IO) { videoMeta(ctx, uri) }
            pendingDur.longValue = vm.first
            vm.second.let { pendingThumb.value = withContext(Dispatchers.IO) { uploadThumb(it) } }
        } catch (_: Exception) {
        }
    } catch (e: Media.TooLargeException) {
        // The limit is in bytes and shows as whole MB, e.g. 52428800 bytes gives 50.
        Toast.makeText(ctx, "视频太大，上限 ${e.limit / (1024 * 1024)} MB", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, "视频上传失败：${e.message ?: "请重试"}", Toast.LENGTH_SHORT).show()
    } finally {
        try { f.delete() } catch (_: Exception) {}
    }
    // Runs after success and after both toast paths, so the flag also clears on failure.
    uploadingVideo.value = false
}
