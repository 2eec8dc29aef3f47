/*
 * Reads a local file's duration metadata in milliseconds, returning 0 when it is missing or not a
 * number.
 */
package com.dalvanix.jialian

import android.media.MediaMetadataRetriever
import java.io.File

/** 本地视频文件的时长（毫秒），读不到为 0 */
fun videoDuration(file: File): Long {
    val r = MediaMetadataRetriever()
    return try {
        // An exception from setDataSource reaches the caller, and release still runs.
        r.setDataSource(file.absolutePath)
        r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } finally { r.release() }
}
