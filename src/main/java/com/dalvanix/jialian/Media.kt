/*
 * Moves media between the app and its servers and turns media references into files and bitmaps.
 * Uploads to the media server go through open, a body write, then finish; uploadMxc posts
 * separately to the Matrix media repository. downloadToFile and bitmap map a reference to a URL in
 * one of three ways, and they attach the Bearer token only where carriesToken allows. bitmap
 * layers a memory cache, a disk file under imgcache and the network, while trimImageCache and
 * cleanZeroByteCache prune the disk. maxBytes and allowVideo are shared volatile state that
 * refreshLimits updates, refetching at most once every ten minutes after a success.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlin.io.use
import org.json.JSONObject

/**
 * 取视频首帧作缩略图：按 url 缓存为 jpg，命中直接解码返回。
 * 本地路径直接取首帧；远端视频（或本地文件不可用）先下载到缓存目录的临时文件再取首帧，取完删除临时文件。
 */
fun videoThumb(ctx: Context, url: String): Bitmap? {
    if (url.isBlank()) return null
    // Key is the hex of url.hashCode(): a hash of 255 gives "ff", so the thumbnail is ff.jpg and a
    // downloaded source is vsrc_ff.bin, while a negative hash such as -1 gives "ffffffff".
    val h = Integer.toHexString(url.hashCode())
    val dir = File(ctx.cacheDir, "vthumb").also { it.mkdirs() }
    val cache = File(dir, "$h.jpg")
    if (cache.exists() && cache.length() > 0) {
        try { return BitmapFactory.decodeFile(cache.absolutePath) } catch (_: Exception) {}
    }
    // 取首帧的来源文件：本地直接用；否则先下载到缓存目录的临时文件再用
    val srcIsUrl = url.startsWith("http")
    var src = File(url)
    var srcIsTemp = false
    // The "http" prefix also covers https; a local path that is missing or empty is fetched as a
    // URL instead.
    if (srcIsUrl || !src.exists() || src.length() <= 0L) {
        src = File(ctx.cacheDir, "vsrc_$h.bin")
        // A non-empty vsrc file already present is reused without downloading.
        if (!src.exists() || src.length() == 0L) {
            // 下载失败直接返回，不取首帧
            if (!Media.downloadToFile(url, src)) return null
        }
        // Marked temporary whether it was just downloaded or reused, so finally deletes it in both
        // cases.
        srcIsTemp = true
    }
    var r: MediaMetadataRetriever? = null
    var bmp: Bitmap? = null
    try {
        r = MediaMetadataRetriever()
        r.setDataSource(src.absolutePath)
        // The time argument is in microseconds.
        bmp = r.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) // 1s 处最近的关键帧
        // JPEG at quality 80; a failed cache write is swallowed and the bitmap is still returned.
        bmp?.let { b -> try { FileOutputStream(cache).use { b.compress(Bitmap.CompressFormat.JPEG, 80, it) } } catch (_: Exception) {} }
    } catch (_: Exception) {
    } finally {
        // Runs on success and failure alike; any retriever error leaves bmp null, so the caller
        // gets null.
        try { r?.release() } catch (_: Exception) {}
        // 临时源文件取完首帧即删
        try { if (srcIsTemp && src.exists()) src.delete() } catch (_: Exception) {}
    }
    return bmp
}

/**
 * 自建媒体服务器的上传/下载管线：图片、语音、视频，外加 Matrix 媒体上传与本地图片缓存。
 */
object Media {

    /** 单文件上传上限，refreshLimits 成功时由服务器的 max_bytes 覆盖 */
    @Volatile var maxBytes: Long = 100L * 1024 * 1024
    /** 视频发送开关，refreshLimits 成功时由服务器的 allow_video 覆盖 */
    @Volatile var allowVideo: Boolean = true
    /**
     * Epoch ms of the last successful fetch; 0 means never, so the first call always queries.
     */
    @Volatile private var limitsAt: Long = 0

    // 距上次成功拉取不足 10 分钟就不再请求 /media/limits；失败时保持当前值
    fun refreshLimits() {
        val nowMs = System.currentTimeMillis()
        // Example: a success at t=1,000,000 ms blocks refetches until t=1,600,000 ms. A failure
        // leaves limitsAt unchanged, so the next call tries again at once.
        if (nowMs - limitsAt < 600_000) return
        try {
            val c = Api.openConn("${Api.base}/media/limits").apply {
                connectTimeout = 8_000; readTimeout = 8_000
            }
            // An error status of 400 or above makes getInputStream throw, which ends in the catch.
            val j = JSONObject(c.getInputStream().bufferedReader().readText())
            // A missing max_bytes falls back to the current value, and takeIf drops zero or
            // negative values, so the limit stays put.
            j.optLong("max_bytes", maxBytes).takeIf { it > 0 }?.let { maxBytes = it }
            // Unlike max_bytes, a missing allow_video resets to true instead of keeping the
            // previous value.
            allowVideo = j.optBoolean("allow_video", true)
            limitsAt = nowMs
        } catch (_: Exception) {
            // 失败就保持默认
        }
    }

    /** 只有自家服务器（Matrix base 或媒体服务器）的地址才带 Bearer；消息里任意外链不带 */
    private fun carriesToken(mxc: String, url: String): Boolean {
        if (mxc.contains("/media/") || mxc.startsWith("/") || !mxc.startsWith("http")) return true
        // A URL that cannot be parsed or has no host gets no token.
        val host = runCatching { java.net.URI(url).host }.getOrNull() ?: return false
        // Hosts are compared case-insensitively against Api.base's host; a base that fails to
        // parse adds nothing, giving false.
        return listOf("${Api.base}", Api.base)
            .mapNotNull { runCatching { java.net.URI(it).host }.getOrNull() }
            .any { it.equals(host, ignoreCase = true) }
    }

    /**
     * Prepares the POST but sends no body. The caller must write exactly length bytes, because
     * fixed-length mode makes HttpURLConnection fail on more or fewer, and then call finish.
     */
    private fun open(mime: String, ttl: String, length: Long): HttpURLConnection {
        val c = Api.openConn("${Api.base}/media/upload?ttl=$ttl")
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 15_000
        c.readTimeout = 180_000   // 上传超时
        c.setRequestProperty("Content-Type", mime)
        // With no token the header still goes out, as "Bearer " with an empty value.
        c.setRequestProperty("Authorization", "Bearer ${Api.token ?: ""}")
        // 流式上传：固定长度模式，内容分块直写，发多大不 OOM
        c.setFixedLengthStreamingMode(length)
        // HTTPS 时换用 RainTls 提供的 SSLSocketFactory
        try {
            (c as? HttpsURLConnection)?.let { h ->
                Api.appCtx?.let { ctx -> RainTls.factory(ctx)?.let(h::setSSLSocketFactory) }
            }
        } catch (_: Exception) {}
        return c
    }

    /**
     * The body comes from inputStream on 2xx and from errorStream otherwise; a null stream or a
     * read error gives an empty body.
     */
    private fun finish(c: HttpURLConnection): String {
        val code = c.responseCode
        val s = if (code in 200..299) c.inputStream else c.errorStream
        val body = if (s == null) "" else try {
            s.bufferedReader().readText()
        } catch (_: Exception) { "" }
        // 413 and 507 get their own errors before the generic check; TooLargeException carries the
        // local maxBytes, not a figure from the server.
        when (code) {
            413 -> throw TooLargeException(maxBytes)
            507 -> throw RuntimeException("服务器空间不足，暂时不能上传")
        }
        if (code !in 200..299) {
            // 把 HTTP 码和响应开头记进诊断日志
            Api.noteError("upload HTTP $code ${body.take(80)}")
            throw RuntimeException("上传失败（HTTP $code）")
        }
        // A success must carry JSON with a url field. A blank body becomes {}, so getString throws
        // JSONException.
        return JSONObject(body.ifBlank { "{}" }).getString("url")
    }

    /** 文件分块直写上传，内存占用与文件大小无关。
     *  长度用 file.length()（固定长度模式）。 */
    fun uploadFile(file: File, mime: String, ttl: String = "chat"): String {
        val len = file.length()
        // File.length() is 0 for a missing file too, so missing files are rejected here.
        if (len <= 0) throw RuntimeException("文件为空")
        // Uses whatever maxBytes holds now: the 100 MB default or the last value refreshLimits
        // stored.
        if (len > maxBytes) throw TooLargeException(maxBytes)
        val c = open(mime, ttl, len)
        try {
            // Copies in 64 KiB chunks. On a write failure the connection is dropped and the error
            // rethrown, so finish is never reached.
            c.outputStream.use { out -> file.inputStream().use { it.copyTo(out, 65536) } }
        } catch (e: Exception) {
            try { c.disconnect() } catch (_: Exception) {}
            throw e
        }
        return finish(c)
    }

    /** 把二进制传到自家媒体服务器，返回可直接下载的 URL */
    fun upload(bytes: ByteArray, mime: String, name: String, ttl: String = "chat"): String {
        // Same limit check as uploadFile, but an empty array is not rejected and is sent as a
        // zero-length body.
        if (bytes.size > maxBytes) throw TooLargeException(maxBytes)
        val c = open(mime, ttl, bytes.size.toLong())
        try { c.outputStream.use { it.write(bytes) } } catch (e: Exception) {
            try { c.disconnect() } catch (_: Exception) {}
            throw e
        }
        return finish(c)
    }

    /**
     * 下载到 dest（原子：写 .part 再 rename）。失败时重试。
     * connectMs 默认 8s；需要更耐心的场景可传大一点。
     * retries = 失败重试次数（默认 1 次）。同步阻塞，成功返回 true。
     */
    fun downloadToFile(mxc: String, dest: File, connectMs: Int = 8_000, retries: Int = 1): Boolean {
        // The outer try turns any failure during URL setup into false.
        return try {
            // 兼容三种输入：
            //   含 "/media/" 或以 "/" 开头 → 图床路径，经 Api.mediaUrl 转换
            //   "http(s)://..."  → 完整 URL 直接拉
            //   "mxc://srv/id"   → Matrix 媒体（走 base + /_matrix/client/v1/media/download/）
            val url = when {
                mxc.contains("/media/") || mxc.startsWith("/") -> Api.mediaUrl(mxc)
                mxc.startsWith("http") -> mxc
                else -> "${Api.base}/_matrix/client/v1/media/download/${mxc.removePrefix("mxc://")}"
            }
            dest.parentFile?.mkdirs()
            // .part sits beside dest, so the rename stays within one directory.
            val tmp = File(dest.absolutePath + ".part")
            var ok = false
            // retries=1 runs attempts 0 and 1, two tries in all; retries=0 tries once; a negative
            // value runs none and returns false.
            for (attempt in 0..retries) {
                try {
                    // Clears a partial left by an earlier attempt or an earlier run.
                    tmp.delete()
                    val c = Api.openConn(url).apply { connectTimeout = connectMs; readTimeout = 60_000 }
                    if (carriesToken(mxc, url)) Api.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                    // Streams to disk, so memory use does not grow with file size.
                    c.inputStream.use { ins -> tmp.outputStream().use { out -> ins.copyTo(out) } }
                    // An empty download is not accepted: ok stays false and the loop tries again.
                    if (tmp.length() > 0) {
                        // The old file is removed first so that the rename or the byte copy
                        // replaces it.
                        dest.delete()
                        // rename 失败则复制内容
                        if (tmp.renameTo(dest)) ok = true
                        else { dest.writeBytes(tmp.readBytes()); tmp.delete(); ok = dest.length() > 0 }
                    }
                    if (ok) break
                } catch (e: Exception) {
                    try { tmp.delete() } catch (_: Exception) {}
                    // Only the first failure is logged; later attempts fail silently.
                    if (attempt == 0) Log.w("rainmedia", "download retry ${dest.name} : ${e.message ?: ""}")
                }
            }
            ok
        } catch (_: Exception) { false }
    }

    /**
     * 上传到 Matrix 媒体仓库，返回 mxc://。
     */
    fun uploadMxc(bytes: ByteArray, mime: String, filename: String): String {
        // The filename is URL-encoded as UTF-8, so a space becomes +.
        val name = URLEncoder.encode(filename, "UTF-8")
        val c = Api.openConn("${Api.base}/_matrix/media/v3/upload?filename=$name")
        c.requestMethod = "POST"; c.doOutput = true
        c.connectTimeout = 15_000; c.readTimeout = 60_000
        c.setRequestProperty("Content-Type", mime)
        Api.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Without fixed-length mode, HttpURLConnection buffers the whole body before sending.
        c.outputStream.use { it.write(bytes); it.flush() }
        val code = c.responseCode
        val body = runCatching {
            (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        }.getOrDefault("")
        // The error body is read, but only the status goes into the message.
        if (code !in 200..299) throw RuntimeException("Matrix 媒体上传失败（HTTP $code）")
        val uri = JSONObject(body).optString("content_uri", "")
        if (uri.isBlank()) throw RuntimeException("Matrix 媒体上传未返回 mxc")
        return uri
    }

    /**
     * 下载媒体图 → Bitmap：先查内存缓存，再查磁盘 imgcache，都没命中才下载，下载成功立刻写盘。
     * maxPx>0 时按 inSampleSize 采样，只解码到约 maxPx 分辨率；maxPx<=0 = 原图。
     * 磁盘缓存解码失败 => 删掉该文件再走下载；下载或解码失败返回 null。
     */
    fun bitmap(mxc: String, maxPx: Int = 0): Bitmap? {
        val memKey = if (maxPx > 0) "$mxc@$maxPx" else mxc
        Api.cachedBitmap(memKey)?.let { return it }
        val ctx = Api.appCtx
        // The disk name uses only mxc, never maxPx, so one file serves every size, for example
        // hash 1a2b and length 20 give 1a2b_20.img. With no context or a blank mxc, the disk cache
        // is skipped.
        val cacheFile = runCatching {
            if (ctx == null || mxc.isBlank()) null else {
                File(ctx.cacheDir, "imgcache").apply { mkdirs() }
                    .let { File(it, "${Integer.toHexString(mxc.hashCode())}_${mxc.length}.img") }
            }
        }.getOrNull()
        // 1) 磁盘命中：解码失败 => 删文件，走下载
        if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
            try {
                val decoded = decodeSampledFile(cacheFile, maxPx)
                if (decoded != null) { Api.cacheBitmap(memKey, decoded); return decoded }
                cacheFile.delete() // 坏缓存，丢弃
            } catch (_: Exception) {
                try { cacheFile.delete() } catch (_: Exception) {}
            }
        }
        // 2) 网络
        val bytes = try {
            // Same three-way mapping as downloadToFile.
            val url = when {
                mxc.contains("/media/") || mxc.startsWith("/") -> Api.mediaUrl(mxc)
                mxc.startsWith("http") -> mxc
                else -> "${Api.base}/_matrix/client/v1/media/download/${mxc.removePrefix("mxc://")}"
            }
            val c = Api.openConn(url).apply { connectTimeout = 15_000; readTimeout = 30_000 }
            if (carriesToken(mxc, url)) Api.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            // The whole response is read into memory; any failure returns null without touching
            // either cache.
            c.inputStream.use { it.readBytes() }
        } catch (_: Exception) { return null }
        // 3) 写穿 + 解码（异常只返回 null，不向上抛）
        return try {
            // Only non-empty bodies under 12 MiB (12,582,912 bytes) reach disk. Bytes are saved
            // before decoding, so a body that will not decode is stored, and on the next call its
            // decode fails and the file is deleted.
            if (cacheFile != null && bytes.isNotEmpty() && bytes.size < 12 * 1024 * 1024) {
                try { cacheFile.writeBytes(bytes) } catch (_: Exception) {} // 写盘失败只影响下次，不影响本次
            }
            decodeSampled(bytes, maxPx)?.also { Api.cacheBitmap(memKey, it) }
        } catch (_: Exception) { null }
    }

    /** 内存解码：先只读尺寸，再按 maxPx 采样；解码返回 null 也返回 null 不抛 */
    private fun decodeSampled(bytes: ByteArray, maxPx: Int): Bitmap? {
        if (bytes.isEmpty()) return null
        if (maxPx <= 0) return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return try {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds pass fills outWidth and outHeight without allocating pixels. If it fails,
            // both are -1, the loop below does not run and the real decode returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
            var sample = 1
            // Doubles while a halving would stay at or above maxPx. For 4000×3000 and maxPx 1000,
            // the sample goes 2, then 4 (4000/4=1000), then stops (4000/8=500), decoding about
            // 1000×750.
            while (opt.outWidth / (sample * 2) >= maxPx || opt.outHeight / (sample * 2) >= maxPx) sample *= 2
            val real = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
            val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real) ?: return null
            // Sampling only halves, so an exact fit needs scaling. For 1500×900 at maxPx 1000,
            // sample stays 1 and s≈0.667 gives 1000×600.
            if (b.width > maxPx || b.height > maxPx) {
                val s = maxPx.toFloat() / maxOf(b.width, b.height)
                // coerceAtLeast(1) keeps a very thin image from scaling to a zero side, which
                // createScaledBitmap rejects.
                Bitmap.createScaledBitmap(b, (b.width * s).toInt().coerceAtLeast(1), (b.height * s).toInt().coerceAtLeast(1), true)
            } else b
        } catch (_: Exception) { null }
    }

    /** 磁盘文件解码：同内存版，文件损坏 => 返回 null 不抛 */
    private fun decodeSampledFile(file: File, maxPx: Int): Bitmap? {
        // Same sampling and scaling as decodeSampled, reading the file once for bounds and once
        // for pixels.
        if (maxPx <= 0) return BitmapFactory.decodeFile(file.absolutePath)
        return try {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opt)
            var sample = 1
            while (opt.outWidth / (sample * 2) >= maxPx || opt.outHeight / (sample * 2) >= maxPx) sample *= 2
            val real = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
            val b = BitmapFactory.decodeFile(file.absolutePath, real) ?: return null
            if (b.width > maxPx || b.height > maxPx) {
                val s = maxPx.toFloat() / maxOf(b.width, b.height)
                Bitmap.createScaledBitmap(b, (b.width * s).toInt().coerceAtLeast(1), (b.height * s).toInt().coerceAtLeast(1), true)
            } else b
        } catch (_: Exception) { null }
    }

    /**
     * 磁盘图片缓存瘦身：总量超 maxBytes 时，按最后修改时间从旧删到只剩 keepBytes（LRU 近似）。
     * 纯清缓存，不走网络。
     */
    fun trimImageCache(ctx: Context, maxBytes: Long = 150L * 1024 * 1024, keepBytes: Long = 100L * 1024 * 1024) {
        // The maxBytes parameter shadows Media.maxBytes, the upload limit.
        try {
            val dir = File(ctx.cacheDir, "imgcache")
            if (!dir.exists()) return
            val files = dir.listFiles()?.filter { it.isFile } ?: return
            var total = files.sumOf { it.length() }
            // For example, 160 MB (above 150 MB) trims down to 100 MB or less, while 140 MB
            // deletes nothing.
            if (total <= maxBytes) return
            // 旧的先删（最后修改时间升序）
            for (f in files.sortedBy { it.lastModified() }) {
                if (total <= keepBytes) break
                val sz = f.length()
                // Only files that were actually deleted lower the total, so the loop moves on past
                // files it cannot delete.
                if (f.delete()) total -= sz
            }
            Log.w("rainmedia", "trim imgcache -> ${total / 1024 / 1024}MB")
        } catch (_: Exception) { /* 清理失败不影响功能 */ }
    }

    /**
     * 清掉 cacheDir/updates 目录下的 0 字节残留文件。
     * 只删 0 字节的文件。纯磁盘清理，不走网络。
     */
    fun cleanZeroByteCache(ctx: Context) {
        try {
            val dir = File(ctx.cacheDir, "updates")
            if (!dir.exists()) return
            var cleaned = 0
            // Directories and non-empty files are left alone; cleaned counts only deletions that
            // succeeded.
            dir.listFiles()?.forEach { f ->
                if (f.isFile && f.length() == 0L && f.delete()) cleaned++
            }
            if (cleaned > 0) Log.w("rainmedia", "clean zero-byte cache files=$cleaned")
        } catch (_: Exception) { /* cleanup 失败也不影响功能 */ }
    }

    /**
     * The url field holds the media server's download URL returned by upload; info carries width,
     * height and mime type.
     */
    fun sendImage(roomId: String, bytes: ByteArray, w: Int, h: Int) {
        val mxc = upload(bytes, "image/jpeg", "img.jpg")
        val content = JSONObject()
            .put("msgtype", "m.image").put("body", "图片").put("url", mxc)
            .put("info", JSONObject().put("w", w).put("h", h).put("mimetype", "image/jpeg"))
        // Upload errors propagate before this line, so no event is sent for a failed upload.
        Api.sendEvent(roomId, "m.room.message", content)
    }

    /**
     * Same flow as sendImage, with the duration in milliseconds in info.
     */
    fun sendAudio(roomId: String, bytes: ByteArray, durationMs: Long) {
        val mxc = upload(bytes, "audio/mp4", "voice.m4a")
        val content = JSONObject()
            .put("msgtype", "m.audio").put("body", "语音").put("url", mxc)
            .put("info", JSONObject().put("duration", durationMs).put("mimetype", "audio/mp4"))
        Api.sendEvent(roomId, "m.room.message", content)
    }

    /** 发视频（mp4） */
    fun sendVideo(roomId: String, bytes: ByteArray, durationMs: Long) {
        // Same flow as sendAudio, with mp4 as the mime type.
        val mxc = upload(bytes, "video/mp4", "video.mp4")
        val content = JSONObject()
            .put("msgtype", "m.video").put("body", "视频").put("url", mxc)
            .put("info", JSONObject().put("duration", durationMs).put("mimetype", "video/mp4"))
        Api.sendEvent(roomId, "m.room.message", content)
    }

    /**
     * The message shows the limit in whole MB, truncated: 104,857,600 shows as 100 MB and
     * 150,000,000 as 143 MB.
     */
    class TooLargeException(val limit: Long) : RuntimeException("文件太大，上限 ${limit / 1024 / 1024} MB")
}
