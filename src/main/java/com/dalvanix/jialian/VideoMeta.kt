/*
 * Reads a video URI's duration and first frame with one MediaMetadataRetriever, returning the
 * frame as JPEG bytes.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream

/** 视频时长（毫秒）与首帧 JPEG（取不到帧为空） */
fun videoMeta(ctx: Context, uri: Uri): Pair<Long, ByteArray> {
    val r = MediaMetadataRetriever()
    try {
        r.setDataSource(ctx, uri)
        val out = ByteArrayOutputStream()
        // Compresses at JPEG quality 80. If no frame is available at time 0, the array stays empty
        // and the duration is still returned.
        r.getFrameAtTime(0)?.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) to out.toByteArray()
    } finally { r.release() }
}
