package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream
import kotlin.io.use

/**
 * 取视频首帧作缩略图：按 url 缓存为 jpg，命中直接解码返回。
 * 本地路径直接取首帧；远端视频（或本地文件不可用）先下载到缓存目录的临时文件再取首帧，取完删除临时文件。
 */
fun videoThumb(ctx: Context, url: String): Bitmap? {
    if (url.isBlank()) return null
    // The cache name is the hex of url.hashCode(). Two URLs with the same hash share one thumbnail
    // and one temp file.
    val h = Integer.toHexString(url.hashCode())
    val dir = File(ctx.cacheDir, "vthumb").also { it.mkdirs() }
    val cache = File(dir, "$h.jpg")
    // An empty file counts as a miss. A file that exists but does not decode returns null without
    // being rebuilt.
    if (cache.exists() && cache.length() > 0) {
        try { return BitmapFactory.decodeFile(cache.absolutePath) } catch (_: Exception) {}
    }
    // 取首帧的来源文件：本地直接用；否则先下载到缓存目录的临时文件再用
    val srcIsUrl = url.startsWith("http")
    var src = File(url)
    var srcIsTemp = false
    // Any string starting with "http" is always downloaded. A local path that is missing or empty
    // also goes through download.
    if (srcIsUrl || !src.exists() || src.length() <= 0L) {
        src = File(ctx.cacheDir, "vsrc_$h.bin")
        // A non-empty temp file left from an earlier run is reused without downloading again.
        if (!src.exists() || src.length() == 0L) {
            // 下载失败直接返回，不取首帧
            if (!Media.downloadToFile(url, src)) return null
        }
        srcIsTemp = true
    }
    var r: MediaMetadataRetriever? = null
    var bmp: Bitmap? = null
    try {
        r = MediaMetadataRetriever()
        r.setDataSource(src.absolutePath)
        // The time is in microseconds: 1_000_000 µs = 1 s.
        bmp = r.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) // 1s 处最近的关键帧
        // If the jpg write fails, the frame is still returned, just not cached.
        bmp?.let { b -> try { FileOutputStream(cache).use { b.compress(Bitmap.CompressFormat.JPEG, 80, it) } } catch (_: Exception) {} }
    } catch (_: Exception) {
    } finally {
        try { r?.release() } catch (_: Exception) {}
        // 临时源文件取完首帧即删
        try { if (srcIsTemp && src.exists()) src.delete() } catch (_: Exception) {}
    }
    return bmp
}
