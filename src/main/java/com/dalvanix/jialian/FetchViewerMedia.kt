/*
 * Passes the mxc string unchanged to Api.fetchMedia and returns its nullable Bitmap.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap

suspend fun fetchViewerMedia(mxc: String): Bitmap? = Api.fetchMedia(mxc)
