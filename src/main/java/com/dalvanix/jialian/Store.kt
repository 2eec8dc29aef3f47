package com.dalvanix.jialian

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/** 本地消息库（SQLite）：按房间存已收到的消息，值一律走参数 */
object Store {
    private lateinit var db: SQLiteDatabase

    @Synchronized fun init(ctx: Context) {
        if (::db.isInitialized) return
        db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("store.db").apply { parentFile?.mkdirs() }, null)
        db.execSQL("CREATE TABLE IF NOT EXISTS msg(id TEXT PRIMARY KEY, room TEXT, sender TEXT, text TEXT, ts INTEGER, mine INTEGER, type TEXT, url TEXT, dur INTEGER, qn TEXT, qt TEXT)")
    }

    fun clearAll() { db.delete("msg", null, null) }

    /** 该房本地最新消息时间，无则 0 */
    fun newestTs(roomId: String): Long = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(ts), 0) FROM msg WHERE room = ?", arrayOf(roomId))

    fun roomIds(): List<String> = db.rawQuery("SELECT DISTINCT room FROM msg", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /** 该房最近 limit 条，按时间从旧到新 */
    fun messages(roomId: String, limit: Int): List<ChatMsg> =
        db.rawQuery("SELECT id, sender, text, ts, mine, type, url, dur, qn, qt FROM msg WHERE room = ? ORDER BY ts DESC LIMIT ?", arrayOf(roomId, limit.toString())).use { c ->
            List(c.count) { c.moveToNext(); ChatMsg(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4) == 1, c.getString(5), c.getString(6), c.getLong(7), quoteName = c.getString(8), quoteText = c.getString(9)) }
        }.reversed()

    fun save(roomId: String, msgs: List<ChatMsg>) {
        db.beginTransaction()
        try {
            for (m in msgs) db.insertWithOnConflict("msg", null, ContentValues().apply {
                put("id", m.id); put("room", roomId); put("sender", m.sender); put("text", m.text); put("ts", m.ts)
                put("mine", if (m.mine) 1 else 0); put("type", m.msgtype); put("url", m.url); put("dur", m.duration)
                put("qn", m.quoteName); put("qt", m.quoteText)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
}
