package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Send a picked image for [roomId] — prepare it and queue the upload/send. */
suspend fun sendPickedImage(ctx: Context, roomId: String, uri: Uri) {
    try {
        // When prepareImage returns null nothing is queued; any exception is swallowed, so
        // failures stay silent.
        withContext(Dispatchers.IO) { prepareImage(ctx, uri) }?.let { (f, wd, hh) ->
            Outbox.enqueueMedia(ctx, roomId, "image", f, "image/jpeg",
                JSONObject().put("w", wd).put("h", hh)); Outbox.pump(ctx)
        }
    } catch (_: Exception) {}
}
