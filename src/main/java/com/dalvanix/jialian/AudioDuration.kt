/*
 * Returns the duration in milliseconds of the audio file by reading its metadata with
 * MediaMetadataRetriever, and returns 0 on any failure.
 */
package com.dalvanix.jialian

import android.media.MediaMetadataRetriever
import java.io.File

class AudioDuration(private val tmp: File) {
    fun run(): Long {
        return try {
            val mr = MediaMetadataRetriever()
            try {
                mr.setDataSource(tmp.absolutePath)
                // A missing or non-numeric duration also gives 0, and the finally block releases
                // the retriever on every path.
                mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally { mr.release() }
        } catch (_: Exception) { 0L }
    }
}

fun audioDuration(tmp: File) = AudioDuration(tmp).run()
