/*
 * Fetches one page's bitmap from a URL list on the IO dispatcher.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.fetchBitmapPage(urls: List<String>, page: Int): android.graphics.Bitmap? {
    // A page outside the list throws IndexOutOfBoundsException.
    return withContext(Dispatchers.IO) { Api.fetchMedia(urls[page]) }
}
