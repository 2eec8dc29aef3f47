/*
 * Loads a cover thumbnail off the main thread into a produced Compose state.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Bitmap?>.loadCoverThumb(ctx: Context, cover: DeviceImage) {
    // Gallery.thumb runs on the IO dispatcher, and its result, null included, replaces the state
    // value.
    value = withContext(Dispatchers.IO) { Gallery.thumb(ctx, cover.uri, 200) }
}
