package com.dalvanix.jialian

import android.content.Context
import android.net.Uri

/** Copy the picked video to a temp file; returns the number of bytes copied. */
suspend fun copyVideoTo(ctx: Context, uri: Uri, tmp: java.io.File): Long {
    java.io.File(ctx.cacheDir, "updates").mkdirs()
    // A null stream from the resolver becomes an exception; otherwise returns bytes copied,
    // possibly zero.
    return ctx.contentResolver.openInputStream(uri)?.use { inp -> tmp.outputStream().use { out -> inp.copyTo(out) } }
        ?: throw RuntimeException("读取视频失败")
}

suspend fun copyVideo(ctx: Context, uri: Uri, tmp: java.io.File) = copyVideoTo(ctx, uri, tmp)
