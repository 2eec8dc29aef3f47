package com.dalvanix.jialian

import android.content.Context
import android.net.Uri

internal fun readVideoDuration(ctx: Context, uri: Uri): Long {
    // Any failure becomes 0, so a missing duration never blocks sending.
    return try {
        videoMeta(ctx, uri).first
    } catch (e: Exception) {
        0L
    }
}
