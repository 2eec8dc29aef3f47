/*
 * Mirrors MusicPlayer's state into a MediaSession and a media-style notification, and sends
 * session commands such as headset buttons and seeks back to MusicPlayer. update is the entry
 * point: it builds the channel and session on first use, then pushes playback state, metadata and
 * a rebuilt notification whose three buttons broadcast to MusicControlReceiver. nm, session and
 * app are filled once, by the first update that finds a context. clear does nothing useful until
 * that has happened.
 */
package com.dalvanix.jialian

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState

/** 后台音乐通知 + 耳机控制：MediaStyle 通知 + MediaSession。 */
object MusicSession {
    /**
     * Channel id, used both to create the channel and to build each notification.
     */
    private const val CH = "rain_music"
    private var nm: NotificationManager? = null
    private var session: MediaSession? = null
    /**
     * Saved on first use, so later updates still work if Api.appCtx becomes null.
     */
    private var app: Context? = null

    @Suppress("DEPRECATION")
    private fun ensure(ctx: Context) {
        // Built once; later calls keep the first session and the app context saved with it, and
        // make it active again after clear().
        if (session != null) { session?.isActive = true; return }
        app = ctx.applicationContext
        nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            nm?.createNotificationChannel(
                NotificationChannel(CH, "音乐播放", NotificationManager.IMPORTANCE_LOW))
        } catch (_: Exception) {}
        session = MediaSession(ctx, "rain").apply {
            // Play, pause, next and previous lead back into update through MusicPlayer's
            // pushSession. Seeking does not, so the shown position changes only on the next
            // update.
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() { MusicPlayer.resume() }
                override fun onPause() { MusicPlayer.pause() }
                override fun onSkipToNext() { MusicPlayer.next() }
                override fun onSkipToPrevious() { MusicPlayer.prev() }
                override fun onSeekTo(pos: Long) { MusicPlayer.seekTo(pos) }
            })
            isActive = true
        }
    }

    @Suppress("DEPRECATION")
    fun update(title: String, artist: String, playing: Boolean, durMs: Long, posMs: Long) {
        // With no saved or global context, update does nothing.
        val ctx = app ?: Api.appCtx ?: return
        ensure(ctx)
        val s = session ?: return
        // 媒体会话 + 控件（上一首/播放暂停/下一首/进度条拖动）
        try {
            // All six actions are advertised even at the start or end of the queue. Speed 0 while
            // paused keeps the reported position still.
            s.setPlaybackState(PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO)
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    posMs, if (playing) 1f else 0f)
                .build())
            s.setMetadata(MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durMs).build())
        } catch (_: Exception) {}
        // 通知，三个按钮：上一首 / 播放暂停 / 下一首
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent that opens
            // MainActivity.
            val open = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(ctx, CH)
                .setSmallIcon(R.drawable.ic_rain_notify)
                .setContentTitle(title.ifBlank { "rain 音乐" })
                .setContentText(artist)
                .setContentIntent(open)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)              // 再弹出来只更新，不响 不震
                .setVisibility(Notification.VISIBILITY_PUBLIC) // 锁屏上完整显示
                .setStyle(Notification.MediaStyle().setMediaSession(s.sessionToken).setShowActionsInCompactView(0, 1, 2))
                // 上一首 / 播放暂停 / 下一首（android 系统图标）
                .addAction(action(ctx, android.R.drawable.ic_media_previous, "上一首", "PREV"))
                .addAction(action(ctx, if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (playing) "暂停" else "播放", "TOGGLE"))
                .addAction(action(ctx, android.R.drawable.ic_media_next, "下一首", "NEXT"))
                .build()
            // A fixed id makes each update replace the same notification and lets clear cancel it.
            nm?.notify(7101, n)
            android.util.Log.w("rainmusic", "notified $title / $artist playing=$playing")
        } catch (e: Exception) { android.util.Log.w("rainmusic", "notify fail $e") }
    }

    @Suppress("DEPRECATION")
    private fun action(ctx: Context, icon: Int, title: String, cmd: String): Notification.Action {
        // Each command gets its own request code. With a shared code, FLAG_UPDATE_CURRENT would
        // overwrite the extras, and every button would send the last cmd.
        val pi = PendingIntent.getBroadcast(ctx, cmd.hashCode(),
            Intent(ctx, MusicControlReceiver::class.java).putExtra("cmd", cmd),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(android.graphics.drawable.Icon.createWithResource(ctx, icon), title, pi).build()
    }

    /**
     * Removes the notification and deactivates the session without releasing it.
     */
    fun clear() {
        try { nm?.cancel(7101) } catch (_: Exception) {}
        // The session object stays; the next update() makes it active again through ensure().
        try { session?.isActive = false } catch (_: Exception) {}
    }
}
