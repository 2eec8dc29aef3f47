package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CameraUploadTask(
    private val ctx: Context,
    private val roomId: String,
    private val u: Uri
) {
    suspend fun run() {
        // Any exception is swallowed, so callers never see a failure.
        try {
            // prepareImage runs on the IO dispatcher; a null result skips the upload.
            val out = withContext(Dispatchers.IO) { prepareImage(ctx, u) } ?: return
            val meta = JSONObject().put("w", out.second).put("h", out.third)
            Outbox.enqueueMedia(ctx, roomId, "image", out.first, "image/jpeg", meta)
            Outbox.pump(ctx)
        } catch (_: Exception) { }
    }
}
