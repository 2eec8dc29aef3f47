package com.dalvanix.jialian

import android.graphics.Bitmap

/**
 * Suspends; produceMomentBitmap moves this call onto Dispatchers.IO.
 */
internal suspend fun loadMomentBitmap(u: String): Bitmap? = Media.bitmap(u, 300)
