package com.dalvanix.jialian

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat

/** 消息通知：通道、已提醒水位（prefs "notify_ts"/"notify_eid"）与按房间的通知 + 汇总。 */
object Notify {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 新消息提示音取 prefs sound_notify（设置里选的）；通道的声音建好后改不了，换了就重建通道
        val ch = NotificationChannel("rain_msg", "新消息", NotificationManager.IMPORTANCE_HIGH)
        prefs(ctx).getString("sound_notify", "")?.takeIf { it.isNotEmpty() }?.let { ch.setSound(Uri.parse(it), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()) }
        if (nm.getNotificationChannel("rain_msg")?.sound != ch.sound) nm.deleteNotificationChannel("rain_msg")
        nm.createNotificationChannel(ch)
        nm.createNotificationChannel(NotificationChannel("rain_call", "来电", NotificationManager.IMPORTANCE_HIGH))
    }

    /** 首次同步时把水位放到最新事件，历史消息不再提醒；已有水位则不动 */
    fun primeWatermark(ctx: Context, ts: Long) {
        if (prefs(ctx).getLong("notify_ts", 0L) == 0L) prefs(ctx).edit().putLong("notify_ts", ts).apply()
    }

    /** 界面在前台不提醒；只提醒水位之后、未提醒过的事件 */
    fun shouldAlert(ctx: Context, key: String, ts: Long, eid: String = ""): Boolean =
        !MainActivity.appVisible && ts > prefs(ctx).getLong("notify_ts", 0L) &&
            (eid.isBlank() || eid != prefs(ctx).getString("notify_eid", ""))

    fun markSeen(ctx: Context, ts: Long, eid: String = "") {
        val p = prefs(ctx)
        p.edit().putLong("notify_ts", maxOf(ts, p.getLong("notify_ts", 0L))).putString("notify_eid", eid).apply()
    }

    /** 每个房间一条通知（同房间新消息替换旧的），另有一条汇总把它们归成一组 */
    fun summary(ctx: Context, title: String, body: String, roomId: String = "") {
        ensureChannels(ctx)
        val open = Intent(ctx, MainActivity::class.java).putExtra("roomId", roomId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val id = if (roomId.isBlank()) title.hashCode() else roomId.hashCode()
        val pi = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        fun builder() = NotificationCompat.Builder(ctx, "rain_msg").setSmallIcon(R.drawable.ic_rain_notify)
            .setAutoCancel(true).setGroup("rain_msg").setContentIntent(pi)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(id, builder().setContentTitle(title).setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH).build())
        nm.notify(1, builder().setContentTitle("rain").setContentText("有新消息").setGroupSummary(true).build())
    }
}
