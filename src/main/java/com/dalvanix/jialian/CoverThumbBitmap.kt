package com.dalvanix.jialian

import android.graphics.Bitmap

/** 从视频封面 URL 加载缩略图 [Bitmap]。 */
suspend fun coverThumbBitmap(url: String): Bitmap? = Media.bitmap(url, 360)
