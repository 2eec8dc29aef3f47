/*
 * A ProduceStateScope helper that sets its state to a thumbnail from Gallery.thumb at 560,
 * computed on the IO dispatcher.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<Bitmap?>.loadThumbnail(
    ctx: Context,
    img: DeviceImage
) {
    // Decode the thumbnail off the main thread
    value =
        withContext(Dispatchers.IO) { Gallery.thumb(ctx, img.uri, 560) }
}
