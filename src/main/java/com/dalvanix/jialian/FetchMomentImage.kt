/*
 * Delegates to Api.fetchMedia to load a moment image as a nullable Bitmap.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap

suspend fun fetchMomentImage(url: String): Bitmap? = Api.fetchMedia(url)
