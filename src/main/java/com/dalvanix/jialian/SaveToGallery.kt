/*
 * Writes a bitmap as a JPEG at quality 95 into Pictures/Jialian through MediaStore. Returns the
 * result of compress, or false on any exception.
 */
package com.dalvanix.jialian

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore

/** 存入系统相册（MediaStore，Pictures/Jialian），成功返回 true */
fun saveToGallery(ctx: Context, bitmap: Bitmap): Boolean = try {
    val v = ContentValues().apply {
        // The name is built from the current time in milliseconds.
        put(MediaStore.Images.Media.DISPLAY_NAME, "rain_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Jialian")
    }
    // A null URI or null stream throws at !!, which the catch turns into false.
    val u = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)!!
    ctx.contentResolver.openOutputStream(u)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
} catch (_: Exception) { false }
