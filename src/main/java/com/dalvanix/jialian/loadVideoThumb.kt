/*
 * Makes a thumbnail for the video at m.url through videoThumb, or returns null on any Exception.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap

internal suspend fun loadVideoThumb(context: Context, m: ChatMsg): Bitmap? {
    return try {
        videoThumb(
            context,
            m.url
        )
    } catch (e: Exception) {
        null
    }
}
