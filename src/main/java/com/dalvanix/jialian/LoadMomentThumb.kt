package com.dalvanix.jialian

import android.graphics.Bitmap

/**
 * Loads from the item's thumb field, not its full media.
 */
suspend fun loadMomentThumb(m: MomentItem): Bitmap? = Media.bitmap(m.thumb, 500)
