/*
 * Persists up to 50 feed posts as one JSON array string in the "rain" shared preferences and reads
 * them back. Each post is a JSON object, its comments are stored as two-element arrays and its
 * likes as an array of strings. Neither load nor save touches the in-memory items list.
 */
package com.dalvanix.jialian

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object MomentsCache {
    var items: List<MomentItem> = emptyList()

    /**
     * A blank or missing stored string, or a top-level parse failure, yields an empty list.
     */
    fun load(ctx: Context): List<MomentItem> = try {
        val s = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
            .getString("moment_feed_cache", "") ?: ""
        if (s.isBlank()) emptyList() else {
            val a = JSONArray(s)
            // Entries that fail to parse are skipped
            (0 until a.length()).mapNotNull { i ->
                try {
                    val o = a.getJSONObject(i)
                    val ca = o.optJSONArray("comments")
                    val cm = mutableListOf<Pair<String, String>>()
                    // A missing "comments" array gives zero iterations, and non-array entries are
                    // skipped.
                    for (j in 0 until (ca?.length() ?: 0)) {
                        val p = ca?.optJSONArray(j)
                        if (p != null) cm.add(Pair(p.optString(0), p.optString(1)))
                    }
                    val la = o.optJSONArray("likes")
                    val lk = mutableListOf<String>()
                    for (j in 0 until (la?.length() ?: 0)) lk.add(la?.getString(j) ?: continue)
                    // Missing fields fall back to the opt defaults, such as 0 or an empty string.
                    MomentItem(
                        o.optInt("id"), o.optString("author"), o.optString("text"),
                        o.optString("media"), o.optLong("created"), cm,
                        o.optString("thumb"), o.optLong("dur"), lk
                    )
                } catch (e: Exception) { null }
            }
        }
    } catch (e: Exception) { emptyList() }

    fun save(ctx: Context, list: List<MomentItem>) {
        try {
            val a = JSONArray()
            // Only the first 50 posts are kept, so 80 posts save as posts 0 to 49.
            for (item in list.take(50)) {
                val cm = JSONArray()
                for ((n, t) in item.comments) cm.put(JSONArray().put(n).put(t))
                val lk = JSONArray()
                for (n in item.likes) lk.put(n)
                a.put(JSONObject().put("id", item.id).put("author", item.author).put("text", item.text)
                    .put("media", item.media).put("created", item.created).put("thumb", item.thumb)
                    .put("dur", item.dur).put("comments", cm).put("likes", lk))
            }
            // This replaces the whole cached array on each save, and apply writes asynchronously.
            ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
                .edit().putString("moment_feed_cache", a.toString()).apply()
        } catch (e: Exception) {}
    }
}
