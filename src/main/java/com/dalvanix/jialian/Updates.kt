/*
 * Checks a server's update.json for the newest release, downloads the apk in 1 MiB Range chunks
 * from one or more bases in parallel, verifies the whole file's SHA-256 and hands it to the system
 * installer. download first calls check for the size and hash, probes each base's speed, keeps a
 * per-chunk bitmap file so a later call can resume, then runs worker threads that take chunk
 * indices from a shared counter and mark failing sources dead. All network work here blocks, so it
 * must run off the main thread, and install needs canInstall to be true or
 * requestInstallPermission first.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * 自更新客户端：从 /update.json 查最新版，分块下载 rain.apk 并交给系统安装。
 */
object Updates {
    // 内网网关
    val LAN_GW get() = Api.base

    /** 按"在内网就先内网"给 apk 基地址：LAN 在前、WAN 在后。 */
    private fun bases(): List<String> = buildList {
        // LAN_GW reads Api.base, so on Wi-Fi the list holds that base twice and each entry is
        // probed and used separately.
        if (Api.onWifi()) add(LAN_GW)
        add(Api.base)
    }

    /** https 连接挂上 RainTls 提供的 SSLSocketFactory。 */
    private fun open(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        // Any failure while fitting the RainTls factory is ignored, and the connection keeps the
        // platform's default socket factory.
        if (url.startsWith("https")) try {
            (c as? HttpsURLConnection)?.let { hs ->
                Api.appCtx?.let { ctx -> RainTls.factory(ctx)?.let { hs.sslSocketFactory = it } }
            }
        } catch (_: Exception) {}
        return c
    }

    /**
     * longVersionCode is cut to Int, and any lookup failure gives 0.
     */
    fun versionCode(ctx: Context): Int = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()
    } catch (_: Exception) { 0 }

    fun versionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /** 查最新版信息：只问主站（sha256 由它给出，内网网关只供分块下载）；失败返回 null（失败静默）。 */
    fun check(): UpdateInfo? {
        try {
            val c = open("${Api.base}/update.json")
            c.connectTimeout = 5000; c.readTimeout = 6000
            // disconnect runs even when reading or parsing throws, and any exception, including an
            // HTTP error status, makes check return null.
            val j = try { JSONObject(c.inputStream.bufferedReader().use { it.readText() }) } finally { c.disconnect() }
            // Missing fields take defaults, and download refuses a size of 0 or a blank sha256.
            return UpdateInfo(
                j.optInt("versionCode", 0),
                j.optString("versionName", ""),
                j.optString("apk", "/rain.apk"),
                j.optString("notes", ""),
                j.optLong("size", 0),
                j.optString("sha256", "")
            )
        } catch (_: Exception) {}
        return null
    }

    // ═══ 多源并发下载：分块 Range + 测速择源 + 断点续传 + 动态接盘 + SHA-256 校验 ═══
    private const val CHUNK = 1024L * 1024L   // 1 MiB/块

    /** 单源实测速度（B/s）：读前 128KiB 正文计时。 */
    private fun probe(base: String): Long {
        return try {
            val c = open("$base/rain.apk")
            c.connectTimeout = 3000; c.readTimeout = 5000
            // The range 0-131071 asks for exactly 128 KiB, so 131072 bytes read in 250 ms gives
            // 131072*1000/250 = 524288 B/s; ms is floored at 1 to avoid dividing by zero.
            c.setRequestProperty("Range", "bytes=0-${(128L * 1024L) - 1}")
            c.setRequestProperty("Accept-Encoding", "identity")  // 禁 gzip
            val t0 = System.currentTimeMillis()
            val got = c.inputStream.use { it.readBytes().size }
            val ms = maxOf(System.currentTimeMillis() - t0, 1L)
            if (got <= 0) 0L else got * 1000L / ms
        } catch (_: Exception) { 0L }
    }

    /** 单块拉取；校验 Content-Range 起止对齐 + body 长度精确，错了直接判死不污染文件。 */
    private fun fetchRange(base: String, start: Long, end: Long, dest: File): Boolean {
        val c = open("$base/rain.apk")
        c.connectTimeout = 6000; c.readTimeout = 12000
        c.setRequestProperty("Range", "bytes=$start-$end")
        c.setRequestProperty("Accept-Encoding", "identity")
        // A plain 200 means the server ignored Range, and writing that body at offset start would
        // corrupt the file.
        if (c.responseCode != 206) return false
        val cr = c.getHeaderField("Content-Range") ?: return false
        // The echoed bounds must match exactly, e.g. the third chunk needs "bytes
        // 2097152-3145727/".
        if (!cr.startsWith("bytes $start-$end/")) return false
        val body = c.inputStream.use { it.readBytes() }
        // end is inclusive, so a full chunk must be 1048576 bytes.
        if (body.size.toLong() != (end - start + 1L)) return false
        // Each call opens its own handle and writes only its chunk's region, so workers fill
        // disjoint parts of the same file.
        java.io.RandomAccessFile(dest, "rw").use { raf -> raf.seek(start); raf.write(body) }
        return true
    }

    /** SHA-256(f) 小写 hex。 */
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins -> val buf = ByteArray(65536); var n: Int
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n) }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** 载入/写出分块位图；长度不一致即废弃。 */
    private fun loadPart(stateFile: File, n: Int): BooleanArray {
        val arr = BooleanArray(n)
        try { if (stateFile.exists()) {
            // The bitmap has one byte per chunk, with 1 meaning done; a size mismatch leaves every
            // entry false, so all chunks are fetched again.
            val b = stateFile.readBytes(); if (b.size == n) for (i in 0 until n) arr[i] = (b[i] == 1.toByte())
        } } catch (_: Exception) {}
        return arr
    }
    private fun savePart(stateFile: File, arr: BooleanArray) {
        // Write errors are ignored; the chunk data stays in dest, but a resume would fetch it
        // again.
        try { stateFile.writeBytes(ByteArray(arr.size) { if (arr[it]) 1 else 0 }) } catch (_: Exception) {}
    }

    /** 进度 0..100 回调。断点续传+动态接盘+整文件 sha256。成功 true；无 sha256 或校验不过（删文件）返回 false。 */
    fun download(dest: File, onProgress: (Int) -> Unit): Boolean {
        val info = (try { check() } catch (_: Exception) { null }) ?: return false
        val total = info.size; if (total <= 0 || info.sha256.isBlank()) return false
        dest.parentFile?.mkdirs()
        // Ceiling division: a total of 2,500,000 bytes gives (2500000+1048575)/1048576 = 3 chunks.
        val n = ((total + CHUNK - 1) / CHUNK).toInt()
        // The bitmap name carries the version code and hash prefix, so a new release never reuses
        // an old bitmap.
        val tag = buildString { append(info.code).append('_').append(info.sha256.take(12).ifBlank { total.toString() }) }
        val stateFile = File(dest.absolutePath + ".part." + tag)
        // 清理旧版本残留块位图
        try {
            // Deletes every other ".part" file for dest, including bitmaps from earlier releases.
            dest.parentFile?.listFiles()?.filter { it.name.startsWith(dest.name + ".part") && it.absolutePath != stateFile.absolutePath }?.forEach { it.delete() }
        } catch (_: Exception) {}
        val done = loadPart(stateFile, n)

        val bases = bases()
        // 1) 可达探测 + 测速择源
        val probed = ArrayList<Pair<String, Long>>()
        run {
            val pool = Executors.newFixedThreadPool(maxOf(bases.size, 1))
            val futs = bases.map { b -> Pair(b, pool.submit(Callable { probe(b) })) }
            pool.shutdown()
            // Each probe gets up to 6 seconds, and a timeout or error counts as 0, which drops
            // that base.
            futs.forEach { (b, f) -> val v = try { f.get(6, TimeUnit.SECONDS) } catch (_: Exception) { 0L }; if (v > 0) probed.add(b to v) }
        }
        if (probed.size > 1) probed.sortByDescending { it.second }
        // Bases faster than 40960 B/s are kept, fastest first; if none is that fast, all reachable
        // bases are used, and none reachable ends the download.
        val live = probed.filter { it.second > 40L * 1024L }.map { it.first }   // >40KB/s 才留
        val sources = (if (live.isNotEmpty()) live else probed.map { it.first }).takeIf { it.isNotEmpty() } ?: return false

        // 2) 预分配稀疏文件
        try { java.io.RandomAccessFile(dest, "rw").use { it.setLength(total) } } catch (_: Exception) { return false }

        // 3) 可重试分块队列
        val idx = AtomicInteger(0); val failed = AtomicBoolean(false); val written = AtomicLong(0)
        // The last chunk counts only its remainder, e.g. 2,500,000 − 2,097,152 = 402,848 bytes.
        for (i in 0 until n) if (done[i]) written.addAndGet(minOf(CHUNK, total - i * CHUNK))  // 续传已完成量
        val notify: () -> Unit = { val p = (written.get() * 100 / total).toInt(); onProgress(p) }
        notify()
        val dead = Collections.synchronizedSet(HashSet<String>())   // 被判死的源
        val worker = Runnable {
            while (!failed.get()) {
                // getAndIncrement gives each index to only one worker, and chunks already done are
                // skipped.
                val ci = idx.getAndIncrement(); if (ci >= n) break; if (done[ci]) continue
                val s = ci * CHUNK; val e = minOf(s + CHUNK - 1, total - 1)
                var ok = false; var att = 0
                // A chunk gets up to 5 attempts, and the attempt number rotates through the
                // candidate sources.
                while (att < 5 && !ok) {
                    // 候选源 = 还活着的源；全死了就无视死源兜底（前几块全失败 ≠ 全网都死）
                    val cand = sources.filter { it !in dead }.ifEmpty { sources }
                    val b = cand[att % cand.size]
                    try { if (fetchRange(b, s, e, dest)) { done[ci] = true; savePart(stateFile, done); onProgress((written.addAndGet(minOf(CHUNK, total - s)) * 100 / total).toInt().coerceIn(0, 100)); ok = true } else dead.add(b) }
                    catch (_: Exception) { dead.add(b) }
                    att++
                }
                // One chunk failing all attempts sets failed, which stops every worker at its next
                // loop check.
                if (!ok) { failed.set(true); break }
            }
        }
        // 2 workers on Wi-Fi, 4 otherwise.
        val workerN = if (Api.onWifi()) 2 else 4
        val pool = Executors.newFixedThreadPool(workerN)
        repeat(workerN) { pool.submit(worker) }
        pool.shutdown()
        // A run longer than 30 minutes counts as failure.
        try { if (!pool.awaitTermination(30, TimeUnit.MINUTES)) { failed.set(true); return false } } catch (_: Exception) { return false }
        if (failed.get()) return false
        if (dest.length() != total) return false

        // 4) 整文件 sha256 校验（对齐 update.json sha256 字段，上面已保证非空）
        val got = try { sha256(dest) } catch (_: Exception) { "" }
        // Hex case is ignored; a mismatch deletes both the apk and the bitmap, so the next call
        // starts from scratch.
        if (!got.equals(info.sha256, true)) { dest.delete(); stateFile.delete(); return false }
        stateFile.delete()
        onProgress(100)
        return true
    }

    /** 装前置：可装则 true。 */
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /**
     * NEW_TASK lets this start from a non-activity Context.
     */
    fun requestInstallPermission(ctx: Context) {
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:" + ctx.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(i)
    }

    /** 用 FileProvider 给系统装包器唤起安装。 */
    fun install(ctx: Context, apk: File) {
        // getUriForFile throws IllegalArgumentException if apk is not under a path configured for
        // this authority.
        val uri = FileProvider.getUriForFile(ctx, "com.dalvanix.jialian.fileprovider", apk)
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(i)
    }
}
