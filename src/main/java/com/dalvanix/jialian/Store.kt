/*
 * Stores received chat messages in a local SQLite table keyed by message id and tagged with their
 * room, and searches them. init must run before any other call, because every method uses the
 * lateinit db. init opens the database once and creates the table if it is missing. save writes
 * batches inside one transaction, messages and newestTs read one room, and searchMessages collects
 * hits by room name, by message text and by calendar date.
 */
package com.dalvanix.jialian

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/** 本地消息库（SQLite）：按房间存已收到的消息，值一律走参数 */
object Store {
    /**
     * Set only by init. Any access before init throws UninitializedPropertyAccessException.
     */
    private lateinit var db: SQLiteDatabase

    @Synchronized fun init(ctx: Context) {
        // Repeated calls return early, and @Synchronized keeps two threads from opening the
        // database at the same time.
        if (::db.isInitialized) return
        db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("store.db").apply { parentFile?.mkdirs() }, null)
        db.execSQL("CREATE TABLE IF NOT EXISTS msg(id TEXT PRIMARY KEY, room TEXT, sender TEXT, text TEXT, ts INTEGER, mine INTEGER, type TEXT, url TEXT, dur INTEGER, qn TEXT, qt TEXT)")
    }

    /**
     * Deletes the rows of every room but keeps the table.
     */
    fun clearAll() { db.delete("msg", null, null) }

    /** 该房本地最新消息时间，无则 0 */
    fun newestTs(roomId: String): Long = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(ts), 0) FROM msg WHERE room = ?", arrayOf(roomId))

    /**
     * List(c.count) moves the cursor once per slot, so each distinct room is read once.
     */
    fun roomIds(): List<String> = db.rawQuery("SELECT DISTINCT room FROM msg", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /** 该房最近 limit 条，按时间从旧到新 */
    fun messages(roomId: String, limit: Int): List<ChatMsg> =
        db.rawQuery("SELECT id, sender, text, ts, mine, type, url, dur, qn, qt FROM msg WHERE room = ? ORDER BY ts DESC LIMIT ?", arrayOf(roomId, limit.toString())).use { c ->
            List(c.count) { c.moveToNext(); ChatMsg(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4) == 1, c.getString(5), c.getString(6), c.getLong(7), quoteName = c.getString(8), quoteText = c.getString(9)) }
        }.reversed()

    fun save(roomId: String, msgs: List<ChatMsg>) {
        db.beginTransaction()
        try {
            // CONFLICT_REPLACE lets a message with an existing id overwrite its old row, so saving
            // the same batch again creates no duplicates. If an exception is thrown before
            // setTransactionSuccessful, endTransaction rolls back the whole batch.
            for (m in msgs) db.insertWithOnConflict("msg", null, ContentValues().apply {
                put("id", m.id); put("room", roomId); put("sender", m.sender); put("text", m.text); put("ts", m.ts)
                put("mine", if (m.mine) 1 else 0); put("type", m.msgtype); put("url", m.url); put("dur", m.duration)
                put("qn", m.quoteName); put("qt", m.quoteText)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** 全局搜索（roomId 为空则全部房间）：会话名、消息（文件/文档/群待办/名片各归一类），query 为 yyyy-MM-dd 时另列该日有消息的会话 */
    fun searchMessages(query: String, roomId: String, limit: Int): List<SearchHit> {
        // A blank roomId searches every stored room. Names come from Api.roomNameCached, and the
        // room id is used as the name if that call throws.
        val rooms = (if (roomId.isBlank()) roomIds() else listOf(roomId))
            .associateWith { RoomItem(it, try { Api.roomNameCached(it) } catch (_: Exception) { it }, "", 0) }
        // Local query helper. It skips rain.recall rows, sorts newest first, caps the result at
        // limit and drops hits whose room is not in rooms. The sender column is passed twice, the
        // second time trimmed, so "@ab:host" becomes "ab".
        fun find(where: String, vararg args: String) =
            db.rawQuery("SELECT rowid, id, room, sender, text, ts, type FROM msg WHERE type != 'rain.recall' AND $where ORDER BY ts DESC LIMIT ?", arrayOf(*args, limit.toString())).use { c ->
                List(c.count) { c.moveToNext(); c.getString(2) to HitMsg(c.getString(1), c.getLong(0), c.getString(3), c.getString(3).substringBefore(":").removePrefix("@"), c.getString(4), c.getLong(5), c.getString(6)) }
            }.mapNotNull { (rid, m) -> rooms[rid]?.let { it to m } }
        val out = ArrayList<SearchHit>()
        // Room hits: each room whose name contains the query, ignoring case, is listed with its
        // newest message. A room with no messages gives no hit.
        rooms.values.filter { it.name.contains(query, true) }.forEach { r -> find("room = ?", r.id).firstOrNull()?.let { out += SearchHit(SearchKind.ROOM, r, it.second) } }
        for ((r, m) in find("text LIKE ?", "%$query%")) out += when (m.msgtype) {
            "m.file" -> if (Regex("""\.(pdf|docx?|xlsx?|pptx?|txt|md)$""", RegexOption.IGNORE_CASE).containsMatchIn(m.text)) SearchHit(SearchKind.DOC, r, m, fmtTime(m.ts))
                else SearchHit(SearchKind.FILE, r, m, m.text)
            "rain.todo" -> SearchHit(SearchKind.TODO, r, m, fmtTime(m.ts))
            "rain.contact" -> SearchHit(SearchKind.CONTACT, r, m, m.text)
            else -> SearchHit(SearchKind.MSG, r, m)
        }
        // Parsing is strict, so only a real calendar day in yyyy-MM-dd form gives a value. Any
        // other query leaves day null and skips the date section. day is local midnight of that
        // date.
        val day = try { java.text.SimpleDateFormat("yyyy-MM-dd").apply { isLenient = false }.parse(query.trim())?.time } catch (_: Exception) { null }
        // Date hits: one per room within that 24-hour span, because distinctBy uses the RoomItem
        // id. The text becomes a caption and extra becomes "query|roomId".
        if (day != null) find("ts >= ? AND ts < ?", day.toString(), (day + 86_400_000L).toString()).distinctBy { it.first.id }
            .forEach { (r, m) -> out += SearchHit(SearchKind.DATE, r, m.copy(text = "${query.trim()} ${r.name} 的聊天记录"), "${query.trim()}|${r.id}") }
        // 文档行以 extra 为键：同一时刻的只留一条
        return out.distinctBy { if (it.kind == SearchKind.DOC) it.extra else it }
    }
}
