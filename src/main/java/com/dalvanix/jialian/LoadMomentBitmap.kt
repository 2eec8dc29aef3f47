/*
 * Loads a moment's bitmap from its URL through Media.bitmap, always passing 300.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap

internal suspend fun loadMomentBitmap(url: String): Bitmap? = Media.bitmap(url, 300)
