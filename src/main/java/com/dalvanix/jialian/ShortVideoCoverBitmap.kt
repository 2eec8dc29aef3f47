package com.dalvanix.jialian

import android.graphics.Bitmap

/**
 * Nullable result; callers must handle a cover with no bitmap.
 */
suspend fun shortVideoCoverBitmap(v: ShortVideoItem): Bitmap? = Media.bitmap(v.cover, 720)
