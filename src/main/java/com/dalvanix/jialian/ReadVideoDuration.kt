package com.dalvanix.jialian

import android.content.Context
import android.net.Uri

/** Read a video's duration for [uri]; returns 0 when it can't be read. */
suspend fun readVideoDuration(ctx: Context, uri: Uri): Long {
    // Any failure, including videoMeta throwing, yields 0 rather than propagating.
    return try { videoMeta(ctx, uri).first.toLong() } catch (_: Exception) { 0L }
}
