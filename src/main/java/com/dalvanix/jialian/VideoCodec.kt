/*
 * Opens a local video with MediaExtractor and returns the MIME of the first track whose MIME
 * starts with "video/", or null if there is no such track.
 */
package com.dalvanix.jialian

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File

/** 本地视频文件里第一条视频轨的编码 MIME（如 video/avc），没有视频轨为 null */
fun videoCodec(file: File): String? {
    val ex = MediaExtractor()
    return try {
        // If setDataSource throws, the exception reaches the caller, while finally still releases
        // the extractor.
        ex.setDataSource(file.absolutePath)
        (0 until ex.trackCount).map { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME) }.firstOrNull { it?.startsWith("video/") == true }
    } finally { ex.release() }
}
