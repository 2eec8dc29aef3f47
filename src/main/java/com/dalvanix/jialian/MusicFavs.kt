/*
 * Keeps liked and recently played tracks as JSON arrays in the "rain" shared preferences. Each
 * public call re-reads the stored list, changes it and writes the whole list back. Nothing is held
 * in memory. Tracks are matched by uri string, and the newest entries come first.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object MusicFavs {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)

    /**
     * These keys must match the ones fromJson reads.
     */
    private fun toJson(track: Track) = JSONObject()
        .put("uri", track.uri.toString()).put("title", track.title)
        .put("artist", track.artist).put("dur", track.duration).put("id", track.id)

    /** Entries without a uri are dropped. */
    private fun fromJson(o: JSONObject): Track? = try {
        val u = o.optString("uri")
        if (u.isBlank()) null else Track(o.optLong("id"), o.optString("title"), o.optString("artist"), o.optLong("dur"), Uri.parse(u))
    } catch (e: Exception) { null }

    private fun read(ctx: Context, key: String, max: Int): MutableList<Track> {
        val out = mutableListOf<Track>()
        try {
            // A missing key reads as an empty array. A parse error stops reading, and the list
            // collected so far is returned.
            val a = JSONArray(prefs(ctx).getString(key, "[]") ?: "[]")
            for (i in 0 until a.length()) {
                // This limits how many entries are read: 200 liked or 30 recent. Anything beyond
                // that is lost at the next write.
                if (out.size >= max) break
                fromJson(a.getJSONObject(i))?.let { out.add(it) }
            }
        } catch (e: Exception) {}
        return out
    }

    private fun write(ctx: Context, key: String, list: List<Track>) {
        try {
            val a = JSONArray()
            for (t in list) a.put(toJson(t))
            prefs(ctx).edit().putString(key, a.toString()).apply()
        } catch (e: Exception) {}
    }

    fun liked(ctx: Context): MutableList<Track> = read(ctx, "music_liked", 200)
    fun recent(ctx: Context): MutableList<Track> = read(ctx, "music_recent", 30)

    fun isLiked(ctx: Context, track: Track): Boolean =
        liked(ctx).any { it.uri.toString() == track.uri.toString() }

    fun toggleLike(ctx: Context, track: Track) {
        val l = liked(ctx)
        // Removes every entry with this uri if one is present, otherwise prepends the track. For
        // example, liked [A,B] with B toggled gives [A], and with C toggled gives [C,A,B].
        val next = if (l.any { it.uri.toString() == track.uri.toString() }) l.filterNot { it.uri.toString() == track.uri.toString() } else listOf(track) + l
        write(ctx, "music_liked", next)
    }

    fun addRecent(ctx: Context, track: Track) {
        // Moves the track to the front. For example, recent [A,B,C] with B added gives [B,A,C],
        // which is then trimmed to 30.
        val r = recent(ctx).filterNot { it.uri.toString() == track.uri.toString() }
        write(ctx, "music_recent", (listOf(track) + r).take(30))
    }
}
