/*
 * Fetches m.url through Media.bitmap with 900, giving null on any Exception.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap

internal suspend fun loadBubbleBitmap(m: ChatMsg): Bitmap? {
    return try {
        Media.bitmap(m.url, 900)
    } catch (e: Exception) {
        null
    }
}
