/*
 * Turns message timestamps into short list labels, chat divider labels and search result labels,
 * measured against the start of the current local day.
 */
package com.dalvanix.jialian

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A new formatter is made on each call, so no SimpleDateFormat instance is shared between threads.
 */
private fun fmt(p: String, ts: Long) = SimpleDateFormat(p, Locale.CHINA).format(Date(ts))

/**
 * Local midnight of the day that contains ts, in the default time zone.
 */
private fun dayStart(ts: Long) = Calendar.getInstance().apply {
    timeInMillis = ts; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** 列表用短时间：今天 HH:mm，昨天，同年 M月d日，否则 yyyy/M/d */
fun shortTime(ts: Long): String {
    val today = dayStart(System.currentTimeMillis())
    return when {
        ts >= today -> fmt("HH:mm", ts)
        // "Yesterday" means the 24 hours before today's midnight. Example: 23:00 yesterday shows
        // "昨天", and anything earlier falls through to the year check.
        ts >= today - 86_400_000L -> "昨天"
        // Compares the year of ts with the year of today's midnight, formatting both the same way.
        fmt("yyyy", ts) == fmt("yyyy", today) -> fmt("M月d日", ts)
        else -> fmt("yyyy/M/d", ts)
    }
}

/** 聊天内时间分隔：今天 HH:mm，昨天 HH:mm，同年 M月d日 HH:mm，否则 yyyy年M月d日 HH:mm */
fun chatTimeLabel(ts: Long): String {
    val today = dayStart(System.currentTimeMillis())
    return when {
        ts >= today -> fmt("HH:mm", ts)
        ts >= today - 86_400_000L -> "昨天 " + fmt("HH:mm", ts)
        fmt("yyyy", ts) == fmt("yyyy", today) -> fmt("M月d日 HH:mm", ts)
        else -> fmt("yyyy年M月d日 HH:mm", ts)
    }
}

/** 搜索结果时间：yyyy-MM-dd HH:mm */
fun fmtTime(ts: Long): String = fmt("yyyy-MM-dd HH:mm", ts)
