package com.dalvanix.jialian

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** 全局音乐播放器（共用一个 MediaPlayer）。 */
object MusicPlayer {
    var url by mutableStateOf("")              // 当前播放的 url/key
        private set
    var playing by mutableStateOf(false)       // true=播放中
        private set
    var durationMs by mutableStateOf(0L)       // 总时长
        private set
    var loop by mutableStateOf(false)          // 单曲循环

    // 播放队列（本机曲目，带标题与艺术家），上下首跟着队列走
    var queue: List<Track> = emptyList()
    /**
     * -1 means no position yet; next() from -1 plays queue[0] when the queue is not empty.
     */
    var qIndex by mutableStateOf(-1)
    var title by mutableStateOf("")            // 当前歌曲 标题/艺术家
    var artist by mutableStateOf("")
    val jiaSelBg get() = Palette.cardAlt       // 选曲列表里正在播放那一行的底色
    private var mp: MediaPlayer? = null
    /**
     * Set only after prepare() succeeds, while url changes as soon as play() is called.
     */
    private var curUrl = "" // 当前已准备好的 url（用于暂停后续播）

    private fun pushSession() = MusicSession.update(title, artist, playing, durationMs, pos())

    /** 当前播放位置 ms（用于通知进度条） */
    fun pos(): Long = try { mp?.currentPosition?.toLong() ?: 0L } catch (_: Exception) { 0L }

    /**
     * The name depends only on the hash, so two URLs with equal hashCode share one cached file.
     */
    internal fun cacheFile(ctx: Context, u: String): File =
        File(ctx.cacheDir, "music/${kotlin.math.abs(u.hashCode())}.mp3").apply { parentFile?.mkdirs() }

    /** 网络音频：先下载到缓存文件再播；同一 url 已准备好时直接续播（不再下载，本机曲目也能续播） */
    fun play(ctx: Context, u: String, startMs: Long = 0L) {
        if (u.isBlank()) return
        url = u
        // Decided on the caller's thread before the download starts.
        val same = u == curUrl && mp != null
        Thread {
            val f = cacheFile(ctx, u)
            try {
                // Downloads only when the url is not already prepared and the file is missing or
                // empty, one download per file at a time. A failed download is ignored, and the
                // check below decides whether to play.
                synchronized(f.absolutePath.intern()) { if (!same && (!f.exists() || f.length() == 0L)) Media.downloadToFile(u, f) }
            } catch (_: Exception) {}
            // If there is still no file for a url not yet prepared, nothing plays and playing keeps
            // its old value, though url has already changed.
            if (same || f.exists() && f.length() != 0L) {
                // Download runs on the worker thread; all MediaPlayer calls run on the main
                // thread.
                Handler(Looper.getMainLooper()).post {
                    // A later play(), playUri() or stop() has changed url meanwhile: this older
                    // request no longer replaces what is playing.
                    if (url != u) return@post
                    try {
                        if (!same) {
                            mp?.release()
                            val p = MediaPlayer()
                            mp = p // held at once, so a failure below releases it
                            p.setDataSource(f.absolutePath)
                            // With loop on, the track restarts from 0. Otherwise playback only
                            // stops; the queue does not move on.
                            p.setOnCompletionListener { pl ->
                                if (loop) { try { pl.seekTo(0); pl.start() } catch (_: Exception) {} } else playing = false
                            }
                            p.prepare()
                            curUrl = u; durationMs = p.duration.toLong()
                        }
                        // For the same URL, prepare is skipped and the existing player seeks, so
                        // the default startMs of 0 restarts the track.
                        mp?.seekTo(startMs.toInt())
                        mp?.start()
                        playing = true; pushSession()
                    } catch (_: Exception) { mp?.release(); mp = null; playing = false }
                }
            }
        }.start()
    }

    /** Uri 直播：本机音乐。 */
    fun playUri(ctx: Context, uri: android.net.Uri, startMs: Long = 0L) {
        val uriString = uri.toString()
        Thread {
            // The thread only posts, so setDataSource and prepare() block the main thread.
            Handler(Looper.getMainLooper()).post {
                try {
                    mp?.release()
                    val p = MediaPlayer()
                    mp = p // held at once, so a failure below releases it
                    p.setDataSource(ctx, uri)
                    p.setOnCompletionListener { pl ->
                        if (loop) { try { pl.seekTo(0); pl.start() } catch (_: Exception) {} } else playing = false
                    }
                    p.prepare()
                    // Unlike play(), url changes only after prepare succeeds.
                    curUrl = uriString; url = uriString; durationMs = p.duration.toLong()
                    p.seekTo(startMs.toInt())
                    p.start(); playing = true; pushSession()
                } catch (_: Exception) { mp?.release(); mp = null; playing = false }
            }
        }.start()
    }

    /** 恢复播放（从暂停处继续）；已停止或上一首失败、没有播放器时不动 */
    fun resume() {
        if (mp == null) return
        try { mp?.start(); playing = true; pushSession() } catch (_: Exception) {}
    }

    /** 下一首（队列模式） */
    fun next() { if (qIndex + 1 < queue.size) { qIndex += 1; playAt() } }
    /** 上一首 */
    fun prev() { if (qIndex > 0) { qIndex -= 1; playAt() } }
    /** 播队列里 qIndex 这首，通知与媒体会话显示它的标题 */
    private fun playAt() { val t = queue[qIndex]; title = t.title; artist = t.artist; Api.appCtx?.let { playUri(it, t.uri) } }

    /** 暂停（保留位置） */
    fun pause() {
        try { mp?.pause() } catch (_: Exception) {}
        playing = false; pushSession()
    }
    /** 停止并清空 */
    fun stop() {
        try { mp?.stop(); mp?.release() } catch (_: Exception) {}
        mp = null; curUrl = ""; url = ""; playing = false; durationMs = 0L; MusicSession.clear()
    }
    fun seekTo(ms: Long) {
        try { mp?.seekTo(ms.toInt()) } catch (_: Exception) {}
    }
}
