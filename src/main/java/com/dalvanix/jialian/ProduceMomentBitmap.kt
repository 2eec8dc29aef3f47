/*
 * Fills a Compose produceState holder with a moment bitmap that is loaded on the IO dispatcher.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.produceMomentBitmap(url: String) {
    // The load runs on the IO dispatcher, and its result is assigned after it returns, so a null
    // result also replaces value.
    value = withContext(Dispatchers.IO) {
        loadMomentBitmap(url)
    }
}
