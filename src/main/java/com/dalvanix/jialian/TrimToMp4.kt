/*
 * Copies a time range of a video into a new MP4 in the cache without re-encoding. It reads samples
 * with MediaExtractor and writes them with MediaMuxer. Every track is selected and mapped to a
 * muxer track before start, and the extractor seeks to the keyframe before fromMs. Samples are
 * copied until one passes toMs, with timestamps shifted so the first copied sample sits at 0.
 */
package com.dalvanix.jialian

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 截取 [fromMs, toMs] 一段另存为 MP4（从该段前最近的关键帧起，时间戳从 0 重排）；各轨按原编码复制 */
suspend fun trimToMp4(ctx: Context, src: File, fromMs: Long, toMs: Long): File = withContext(Dispatchers.IO) {
    // The file name never changes, so each call replaces the output of the previous trim.
    val out = File(ctx.cacheDir, "video_trim.mp4").apply { delete() }
    val ex = MediaExtractor()
    val mux = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    try {
        ex.setDataSource(src.absolutePath)
        // Maps each extractor track index to its muxer track index. All tracks must be added
        // before mux.start.
        val tracks = (0 until ex.trackCount).associateWith { ex.selectTrack(it); mux.addTrack(ex.getTrackFormat(it)) }
        mux.start()
        // Extractor times are in microseconds. Example: fromMs 1500 seeks to 1,500,000 µs.
        ex.seekTo(fromMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        // A reused 4 MiB buffer (4 shl 20) holds one sample at a time.
        val buf = ByteBuffer.allocate(4 shl 20)
        val info = MediaCodec.BufferInfo()
        var first = -1L
        while (true) {
            val n = ex.readSampleData(buf, 0)
            // The loop stops at the end of the data, or at the first sample on any track that is
            // later than toMs.
            if (n < 0 || ex.sampleTime > toMs * 1000) break
            // first is the time of the first sample read after the seek. Example: with first at
            // 1,000,000 µs, a sample at 1,200,000 is written at 200,000.
            if (first < 0) first = ex.sampleTime
            // MediaExtractor.SAMPLE_FLAG_SYNC 与 MediaCodec.BUFFER_FLAG_KEY_FRAME 同值
            info.set(0, n, ex.sampleTime - first, ex.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME)
            mux.writeSampleData(tracks.getValue(ex.sampleTrackIndex), buf, info)
            ex.advance()
        }
        mux.stop()
    } finally {
        // Both objects are released even when copying throws.
        mux.release()
        ex.release()
    }
    out
}
