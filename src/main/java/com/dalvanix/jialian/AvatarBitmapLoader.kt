/*
 * Wraps a context and an image Uri so that load() passes both to decodeAvatarBitmap and returns
 * its result.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri

internal class AvatarBitmapLoader(
    private val context: Context,
    private val uri: Uri,
) {
    fun load() = decodeAvatarBitmap(
        context,
        uri,
    )
}
