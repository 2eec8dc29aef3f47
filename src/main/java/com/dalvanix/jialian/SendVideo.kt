package com.dalvanix.jialian

import android.content.Context
import org.json.JSONObject

/** Queue the copied [tmp] video for sending into [roomId] with duration [dur] and pump the outbox. */
suspend fun sendVideo(ctx: Context, roomId: String, tmp: java.io.File, dur: Long) {
    // MIME is fixed to video/mp4; pumping right after queuing starts delivery.
    Outbox.enqueueMediaFile(ctx, roomId, "video", tmp, "video/mp4", JSONObject().put("duration", dur)); Outbox.pump(ctx)
}
