/*
 * Keeps a queue of outgoing chat messages, text and media alike, as one JSON array in private
 * shared preferences, with media bytes copied into a cache folder. Every write goes through save,
 * which bumps version so Compose state readers redraw. Callers enqueue items, then pump runs on
 * the IO dispatcher: it sends the items oldest first through sendOne, removes those that succeed
 * and records attempts or a final failure on the rest. A pump that finds the device offline marks
 * that, so the next online pump gives every failed item a fresh start.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// 持久化发件箱：弱网/离线时把要发的消息落盘，网络回来自动补发，断电/杀进程不丢。
// 文本与各类媒体（图/视频/文件/音乐/语音）统一入队。
object Outbox {
    /**
     * An ordinary failure that brings attempts to this count marks the item failed; a specific
     * error sets attempts straight to it.
     */
    const val MAX_ATTEMPTS = 5

    /**
     * Lets only one pump run at a time; the synchronized blocks separately guard each
     * read-modify-write of the stored array.
     */
    private val mutex = Mutex()
    /**
     * Set by an offline pump and cleared by the first online one after it.
     */
    @Volatile private var wasOffline = false
    // 队列内容每次保存就 +1，UI 可据此刷新。
    val version: MutableIntState = mutableIntStateOf(0)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("outbox", Context.MODE_PRIVATE)

    // 媒体临时目录：放队列里待发的文件，发送成功后删除。
    fun dir(ctx: Context): File = File(ctx.cacheDir, "outbox").apply { if (!exists()) mkdirs() }

    /**
     * A missing or blank entry gives an empty list, and so does any parse error, which drops the
     * whole queue view; absent fields fall back to optString/optInt defaults.
     */
    fun load(ctx: Context): List<OutMsg> {
        return try {
            val s = prefs(ctx).getString("items", "") ?: ""
            if (s.isBlank()) return emptyList()
            val arr = JSONArray(s); val list = mutableListOf<OutMsg>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(OutMsg(
                    o.optString("id"), o.optString("roomId"), o.optString("kind"),
                    o.optString("body"), o.optString("path"), o.optString("mime"),
                    o.optString("meta"), o.optLong("createdAt"), o.optInt("attempts"),
                    o.optBoolean("failed"), o.optString("err"),
                ))
            }
            list
        } catch (e: Exception) { emptyList() }
    }

    /** Reads the queue, changes it and writes it back under the queue's lock, so a change made meanwhile is kept. */
    private fun update(ctx: Context, change: (List<OutMsg>) -> List<OutMsg>) = synchronized(this) { save(ctx, change(load(ctx))) }

    /**
     * The apply call writes in the background; JSON or storage errors are swallowed, so a failed
     * save leaves the old array and no version bump.
     */
    private fun save(ctx: Context, items: List<OutMsg>) {
        try {
            val arr = JSONArray()
            items.forEach { m ->
                arr.put(JSONObject()
                    .put("id", m.id).put("roomId", m.roomId).put("kind", m.kind)
                    .put("body", m.body).put("path", m.path).put("mime", m.mime)
                    .put("meta", m.meta).put("createdAt", m.createdAt)
                    .put("attempts", m.attempts).put("failed", m.failed).put("err", m.err))
            }
            prefs(ctx).edit().putString("items", arr.toString()).apply()
            version.intValue++
        } catch (e: Exception) { }
    }

    /**
     * Oldest first, the order pump sends in.
     */
    fun pendingFor(ctx: Context, roomId: String): List<OutMsg> =
        load(ctx).filter { it.roomId == roomId }.sortedBy { it.createdAt }

    fun count(ctx: Context): Int = load(ctx).size

    // 入队一条消息
    fun enqueue(ctx: Context, roomId: String, kind: String, body: String,
                path: String = "", mime: String = "", meta: String = ""): OutMsg {
        // The random id also serves as the send transaction id, so every resend of the item reuses
        // it.
        val m = OutMsg(UUID.randomUUID().toString(), roomId, kind, body, path, mime, meta,
            System.currentTimeMillis(), 0, false, "")
        update(ctx) { it + m }
        return m
    }

    /**
     * Any kind not listed, including "image", gets ".jpg".
     */
    private fun extOf(kind: String): String = when (kind) {
        "file" -> ".bin"; "video" -> ".mp4"; "audio" -> ".m4a"; "music" -> ".mp3"; else -> ".jpg"
    }

    // 字节媒体入队（把字节落盘到队列目录，记一条带本地路径的队列项）
    fun enqueueMedia(ctx: Context, roomId: String, kind: String, bytes: ByteArray,
                     mime: String, meta: JSONObject = JSONObject()): OutMsg {
        // The size is checked before anything is written, so a rejected item leaves no file
        // behind.
        if (bytes.size > Media.maxBytes) throw Media.TooLargeException(Media.maxBytes)
        val f = File(dir(ctx), UUID.randomUUID().toString() + extOf(kind))
        f.writeBytes(bytes)
        return enqueue(ctx, roomId, kind, "", f.absolutePath, mime, meta.toString())
    }

    // 文件路径媒体入队（从 src 复制一份进队列）
    fun enqueueMediaFile(ctx: Context, roomId: String, kind: String, src: File,
                         mime: String, meta: JSONObject = JSONObject(), body: String = ""): OutMsg {
        if (src.length() > Media.maxBytes) throw Media.TooLargeException(Media.maxBytes)
        val f = File(dir(ctx), UUID.randomUUID().toString() + extOf(kind))
        src.copyTo(f, overwrite = true)
        return enqueue(ctx, roomId, kind, body, f.absolutePath, mime, meta.toString())
    }

    /**
     * Uses the same lock as update, so the load, file delete and save cannot interleave with
     * another queue change.
     */
    fun remove(ctx: Context, id: String) = synchronized(this) {
        val all = load(ctx)
        all.firstOrNull { it.id == id }?.let { if (it.path.isNotBlank()) try { File(it.path).delete() } catch (e: Exception) { } }
        save(ctx, all.filterNot { it.id == id })
    }

    fun retry(ctx: Context, id: String) {
        // Clears the failed state so the next pump sends the item again with a full set of
        // attempts.
        update(ctx) { all -> all.map { if (it.id == id) it.copy(attempts = 0, failed = false, err = "") else it } }
    }

    fun cancel(ctx: Context, id: String) = remove(ctx, id)

    // 发出 1 条；返回 null=成功，返回非空串=失败原因（不再重试），返回空串"" = 普通失败（计一次重试）
    private fun sendOne(m: OutMsg): String? {
        return try {
            if (m.kind == "text") {
                // Text items carry their content JSON in meta; blank or unparsable meta sends with
                // a null content.
                val content = try { if (m.meta.isNotBlank()) JSONObject(m.meta) else null } catch (e: Exception) { null }
                Api.sendWithTxn(m.roomId, m.id, m.body, content)
            } else {
                val f = File(m.path)
                if (!f.exists() || f.length() <= 0L) return "本地文件已丢失"
                // Whole megabytes by integer division: a limit of 104857600 bytes reads as 100 MB.
                if (f.length() > Media.maxBytes) return "文件太大（上限 ${Media.maxBytes / 1048576} MB）"
                val mime = if (m.mime.isBlank()) "application/octet-stream" else m.mime
                val mxc = Media.uploadFile(f, mime, "chat")
                val extra = try { JSONObject(m.meta.ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
                extra.put("mimetype", mime)
                // Unknown kinds are sent as "m.file"; only music uses a custom msgtype.
                val mt = when (m.kind) { "image" -> "m.image"; "video" -> "m.video"; "audio" -> "m.audio"; "music" -> "rain.music"; else -> "m.file" }
                val body = when (m.kind) {
                    "image" -> "图片"; "video" -> "视频"; "audio" -> "语音"
                    "music" -> m.body.ifBlank { "音乐" }; else -> m.body.ifBlank { "文件" }
                }
                val content = JSONObject().put("msgtype", mt).put("body", body).put("url", mxc).put("info", extra)
                Api.sendEventWithTxn(m.roomId, "m.room.message", content, m.id)
            }
            null
        } catch (e: Media.TooLargeException) {
            Api.noteError("outbox too large ${m.kind} : ${e.limit}")
            "文件太大（上限 ${e.limit / 1048576} MB）"             // 过大：不重试
        } catch (e: Exception) {
            Api.noteError("outbox ${m.kind} : ${e.message ?: e.javaClass.simpleName}")
            ""                                                    // 普通失败：下轮重试
        }
    }

    // 补发队列：在线时按创建时间逐条发送
    suspend fun pump(ctx: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            var online = true
            // If the check itself throws, the queue is treated as online and a send is tried.
            try { online = Net.online(ctx) } catch (e: Exception) { online = true }
            if (!online) { wasOffline = true; return@withLock }
            // 网络刚恢复：失败的项给重试机会
            if (wasOffline) {
                wasOffline = false
                // Clears failed items in a single update before the snapshot below is taken.
                update(ctx) { all -> all.map { if (it.failed) it.copy(attempts = 0, failed = false, err = "") else it } }
            }
            val items = load(ctx).sortedBy { it.createdAt }
            var fails = 0
            for (m in items) {
                if (m.failed) continue
                // Re-reads each item so a cancel or retry made during earlier sends is seen; a
                // removed item is skipped.
                val cur = load(ctx).firstOrNull { it.id == m.id } ?: continue
                val err = sendOne(cur)
                if (err == null) { remove(ctx, m.id); fails = 0 }   // 成功：清掉（连本地文件）
                else {
                    val attempts = cur.attempts + 1
                    // Example: an item at 4 attempts fails plainly, reaches 5 and is marked
                    // failed; an item that returns a non-empty reason is marked failed after a
                    // single try.
                    val gaveUp = err.isNotEmpty() || (attempts >= MAX_ATTEMPTS)
                    update(ctx) { all -> all.map { if (it.id == m.id) it.copy(
                        attempts = if (err.isNotEmpty()) MAX_ATTEMPTS else attempts,
                        failed = gaveUp,
                        err = err) else it } }
                    // 非空错误（文件丢失/过大）：上面已置 failed，不再重试
                    if (err.isEmpty()) { fails++; if (fails >= 2) break }   // 连续 2 次普通失败就停，等下一轮
                }
            }
        }
    }
}
