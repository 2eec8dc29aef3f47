/*
 * Fetches a video's cover image as a nullable Bitmap through Media.bitmap with 720.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap

suspend fun shortVideoCoverBitmap(video: ShortVideoItem): Bitmap? = Media.bitmap(video.cover, 720)
