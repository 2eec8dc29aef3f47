package com.dalvanix.jialian

import android.graphics.Bitmap

/** Loads the cover image of a short video. */
internal suspend fun loadCoverBitmap(item: ShortVideoItem): Bitmap? {
    // Passes the result straight through, so a missing cover reaches the caller as null.
    return Media.bitmap(item.cover, 900)
}
