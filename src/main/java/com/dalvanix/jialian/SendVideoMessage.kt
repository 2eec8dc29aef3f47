/*
 * Queues the temp video as a video/mp4 outbox entry carrying its duration, then pumps the outbox
 * to start sending.
 */
package com.dalvanix.jialian

import android.content.Context
import java.io.File
import org.json.JSONObject

internal suspend fun sendVideoMessage(ctx: Context, roomId: String, tmp: File, dur: Long) {
    val body = JSONObject().put("duration", dur)
    Outbox.enqueueMediaFile(ctx, roomId, "video", tmp, "video/mp4", body)
    Outbox.pump(ctx)
}
