/*
 * Reads the device's music list from MediaStore and uploads a chosen track to a room. load returns
 * up to limit tracks sorted by title, dropping any without an artist. send reads the whole track
 * into memory, rejects it above Media.maxBytes, copies it to a cache file and passes it to
 * Outbox.enqueueMediaFile with duration, title and artist attached.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import org.json.JSONObject
import java.io.File

object MusicLib {
    /** 扫描本机音乐，上限 limit 首 */
    fun load(ctx: Context, limit: Int = 500): List<Track> {
        val out = mutableListOf<Track>()
        // Any failure, such as a denied permission or a missing column, is swallowed, so the
        // caller gets the tracks collected so far, possibly an empty list.
        try {
            val proj = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION)
            ctx.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
                "${MediaStore.Audio.Media.IS_MUSIC}!=0", null,
                "${MediaStore.Audio.Media.TITLE} ASC")?.use { c ->
                val ci = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val ti = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val ai = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val di = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                // Skipped rows don't count toward limit; with limit 0 the loop stops at its first
                // check and returns an empty list.
                while (c.moveToNext() && out.size < limit) {
                    val id = c.getLong(ci)
                    val title = c.getString(ti).orEmpty().ifBlank { "未知歌曲" }
                    val artist = c.getString(ai).orEmpty().ifBlank { "<unknown>" }
                    // A null or blank artist becomes the placeholder and is dropped here, as is a
                    // stored artist equal to that exact text.
                    if (artist == "<unknown>") continue   // 只要有艺术家的
                    out += Track(id, title, artist, c.getLong(di),
                        Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toString()))
                }
            }
        } catch (_: Exception) {}
        return out
    }

    /** 音频发出去（超过上限抛 TooLargeException） */
    suspend fun send(ctx: Context, roomId: String, track: Track) {
        // A null stream or a read error both end in error(), so the caller gets an
        // IllegalStateException.
        val bytes = try { ctx.contentResolver.openInputStream(track.uri)?.use { it.readBytes() } } catch (_: Exception) { null }
            ?: error("读取失败")
        if (bytes.size > Media.maxBytes) throw Media.TooLargeException(Media.maxBytes)
        // The name is fixed, so each call overwrites the previous upload's file.
        val tmp = File(ctx.cacheDir, "music_upload.tmp").apply { parentFile?.mkdirs(); writeBytes(bytes) }
        Outbox.enqueueMediaFile(ctx, roomId, "music", tmp, "audio/mpeg",
            JSONObject().put("duration", track.duration).put("title", track.title).put("artist", track.artist),
            "${track.title} · ${track.artist}")
    }

}
