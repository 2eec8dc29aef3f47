/*
 * Decodes a bitmap from the raw bytes of the first selected image.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState

internal fun decodeSelectedBitmap(ctx: Context, selected: List<Uri>): Bitmap? =
    Gallery.readBytes(ctx, selected.first(), false)?.let {
        BitmapFactory.decodeByteArray(it, 0, it.size)
    }
