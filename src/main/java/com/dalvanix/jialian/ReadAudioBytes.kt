/*
 * Reads everything behind a content Uri into memory, and returns null when the resolver opens no
 * stream.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri

class ReadAudioBytes(
    private val ctx: Context,
    private val uri: Uri
) {
    fun run(): ByteArray? {
        val input = ctx.contentResolver.openInputStream(uri) ?: return null
        // The stream is closed even if reading throws, and the error still reaches the caller.
        return input.use { it.readBytes() }
    }
}

fun readAudioBytes(ctx: Context, uri: Uri) = ReadAudioBytes(ctx, uri).run()
