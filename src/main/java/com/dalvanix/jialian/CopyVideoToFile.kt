/*
 * Copies a content URI's stream into the given file and returns the number of bytes copied.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

internal fun copyVideoToFile(ctx: Context, uri: Uri, tmp: File): Long {
    // Creates the cache "updates" directory first so paths inside it can be opened for writing.
    File(ctx.cacheDir, "updates").mkdirs()
    return ctx.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(tmp).use { output -> input.copyTo(output) }
    } ?: throw RuntimeException("读取视频失败")
}
