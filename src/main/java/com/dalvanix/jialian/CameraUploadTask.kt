/*
 * Sends a camera image into a chat room. The image is prepared off the main thread, then queued in
 * Outbox as JPEG media tagged with its width and height, and finally a send pass is started.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CameraUploadTask(
    private val ctx: Context,
    private val roomId: String,
    private val u: Uri
) {
    suspend fun run() {
        // A failure shows an error toast; cancellation goes on to the caller.
        try {
            // A null result from prepareImage ends the task quietly, with no toast and nothing
            // queued.
            val out = withContext(Dispatchers.IO) { prepareImage(ctx, u) } ?: return
            // The second and third parts of the prepared result become the width and height.
            val meta = JSONObject().put("w", out.second).put("h", out.third)
            Outbox.enqueueMedia(ctx, roomId, "image", out.first, "image/jpeg", meta)
            Outbox.pump(ctx)
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { RainToast.error(ctx, "图片发送失败：${e.message ?: "请重试"}") }
    }
}
