/*
 * Lists the images of the currently selected bucket.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Reads the bucket state once, so a later change needs another call.
 */
private fun loadImagesForBucket(ctx: Context, bucketId: MutableState<String?>): List<DeviceImage> =
    Gallery.load(ctx, bucketId.value)
