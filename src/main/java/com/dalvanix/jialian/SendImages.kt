/*
 * Reads each image on the IO dispatcher and queues the non-empty ones as JPEG media. A failing
 * image is skipped, and the outbox is pumped once at the end.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 逐张读取并入队，全部入队后推送发件箱 */
suspend fun sendImages(ctx: Context, uris: List<Uri>, roomId: String, original: Boolean) {
    for (u in uris) {
        try {
            // The third argument is the negation of original.
            val bytes = withContext(Dispatchers.IO) { Gallery.readBytes(ctx, u, !original) }
            if (bytes != null && bytes.isNotEmpty()) {
                Outbox.enqueueMedia(ctx, roomId, "image", bytes, "image/jpeg")
            }
        } catch (e: Exception) {
            // 单张失败跳过，不影响其余
        }
    }
    // Runs even when every image failed or the list was empty.
    Outbox.pump(ctx)
}
