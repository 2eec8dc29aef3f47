/*
 * Loads a moment's thumbnail by passing item.thumb and 500 to Media.bitmap.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap

suspend fun loadMomentThumb(item: MomentItem): Bitmap? = Media.bitmap(item.thumb, 500)
