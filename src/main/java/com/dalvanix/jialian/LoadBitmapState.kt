/*
 * Builds a produceState producer that stores the fetched page bitmap, or null, as the state.
 */
package com.dalvanix.jialian

@androidx.compose.runtime.Composable
internal fun rememberLoadBitmapState(
    urls: List<String>,
    page: Int
): suspend androidx.compose.runtime.ProduceStateScope<android.graphics.Bitmap?>.() -> Unit {
    return { value = fetchBitmapPage(urls, page) }
}
