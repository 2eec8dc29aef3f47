/*
 * Keeps background sync running by starting SyncService in the foreground and by setting a
 * one-shot alarm that wakes ReviveReceiver later. scheduleRevive and cancelRevive build the same
 * PendingIntent, so a cancel finds the alarm a schedule set. Every method catches its own
 * exceptions and logs them under the tag rainkeep instead of throwing.
 */
package com.dalvanix.jialian

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/** Keep‑alive: start the sync foreground service and schedule a revive alarm. */
object KeepAlive {
    const val ACTION_REVIVE = "com.dalvanix.jialian.REVIVE"
    /**
     * Request code shared by scheduling and cancelling; it must match in both for the
     * PendingIntent to be the same one.
     */
    private const val ALARM_REQ = 7301

    fun startSync(ctx: Context) {
        try {
            val i = Intent(ctx, SyncService::class.java)
            // After this call Android requires the service to call startForeground soon, or the
            // system stops it.
            ctx.startForegroundService(i)
            Log.w("rainkeep", "startSync ok")
        } catch (e: Exception) { Log.w("rainkeep", "startSync fail $e") }
    }

    /** Schedule a wake-alarm that broadcasts ACTION_REVIVE to ReviveReceiver delayMs later. */
    fun scheduleRevive(ctx: Context, delayMs: Long = 10_000L) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(ctx, ReviveReceiver::class.java).setAction(ACTION_REVIVE)
            // Each call yields the same PendingIntent, so scheduling again replaces the pending
            // alarm rather than adding another one.
            val pi = PendingIntent.getBroadcast(
                ctx, ALARM_REQ, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC_WAKEUP uses wall-clock time and wakes the device; setAndAllowWhileIdle lets it
            // fire in Doze, though the time is not exact.
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + delayMs, pi
            )
            Log.w("rainkeep", "revive scheduled +${delayMs}ms")
        } catch (e: Exception) { Log.w("rainkeep", "schedule fail $e") }
    }

    fun cancelRevive(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(ctx, ReviveReceiver::class.java).setAction(ACTION_REVIVE)
            // The intent, action, request code and flags match scheduleRevive, which is what lets
            // cancel find that alarm.
            am.cancel(
                PendingIntent.getBroadcast(
                    ctx, ALARM_REQ, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        } catch (_: Exception) {}
    }
}
