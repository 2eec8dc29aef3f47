/*
 * Exposes the short-video HTTP endpoints under one path prefix as blocking calls that return
 * parsed models. Every call gets a connection from open, which sets timeouts and a bearer token
 * when one exists, optionally writes a JSON body, then passes the connection to json, which reads
 * and parses the reply or throws. The paged lists share one cursor scheme: parsed items plus the
 * next cursor, or null when the server sends none. Upload streams a raw file and builds its result
 * partly from local account fields.
 */
package com.dalvanix.jialian

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONObject

object ShortVideoApi {
    private const val BASE = "/rain/video"

    /**
     * Sets a 10 s connect and 30 s read timeout; callers can override them afterwards, as upload
     * does. The Authorization header is added only when Api.token is non-null.
     */
    private fun open(path: String): HttpURLConnection =
        (Api.openConn("${Api.base}$BASE$path").apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            Api.token?.let { setRequestProperty("Authorization", "Bearer $it") }
        })

    // Non-2xx responses are turned into an exception carrying the server's "error" message.
    private fun json(c: HttpURLConnection): JSONObject {
        // Reading responseCode sends the request, so POST callers must finish and close the body
        // stream first. When the chosen stream is null the text becomes "{}", so an error without
        // a body throws with the default message.
        val raw = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.readText() ?: "{}"
        if (c.responseCode !in 200..299)
            throw RuntimeException(JSONObject(raw).optString("error", "请求失败"))
        return JSONObject(raw)
    }

    /**
     * Missing fields come back as empty strings, 0 or false from the opt getters, so a partial
     * object still yields an item.
     */
    private fun item(o: JSONObject) = ShortVideoItem(
        o.optString("id"),
        o.optString("authorId"),
        o.optString("author"),
        o.optString("avatar"),
        o.optString("caption"),
        o.optString("url"),
        o.optString("cover"),
        o.optLong("durationMs"),
        o.optInt("likeCount"),
        o.optInt("commentCount"),
        o.optBoolean("liked"),
    )

    /**
     * Only sort is URL-encoded; cursor and limit are integers and need no escaping.
     */
    fun feed(cursor: Int = 0, limit: Int = 8, sort: String = "new"): Pair<List<ShortVideoItem>, Int?> {
        val root = json(open("/feed?cursor=$cursor&limit=$limit&sort=${java.net.URLEncoder.encode(sort, "UTF-8")}"))
        // A reply without an items array returns an empty list and a null cursor, which ends
        // paging.
        val arr = root.optJSONArray("items") ?: return emptyList<ShortVideoItem>() to null
        val out = ArrayList<ShortVideoItem>()
        for (i in 0 until arr.length()) out.add(item(arr.getJSONObject(i)))
        // isNull is true both when nextCursor is absent and when it is JSON null. For example,
        // {"items":[…],"nextCursor":16} returns the items with 16.
        return out to if (root.isNull("nextCursor")) null else root.optInt("nextCursor")
    }

    fun item(videoId: String): ShortVideoItem? {
        val root = json(open("/item?videoId=${java.net.URLEncoder.encode(videoId, "UTF-8")}"))
        // ::item resolves to the JSONObject overload; a reply without an item object gives null.
        return root.optJSONObject("item")?.let(::item)
    }

    /**
     * Returns the liked flag and like count exactly as the server reports them after the request.
     */
    fun like(id: String): Pair<Boolean, Int> {
        val c = open("/like").apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json") }
        c.outputStream.use { it.write(JSONObject().put("videoId", id).toString().toByteArray(Charsets.UTF_8)) }
        val root = json(c)
        return root.optBoolean("liked") to root.optInt("likeCount")
    }

    fun comment(videoId: String, content: String, parentId: String = ""): Pair<String, Int> {
        val c = open("/comment").apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json") }
        val body = JSONObject().put("videoId", videoId).put("content", content)
        // A blank parentId leaves the key out of the body entirely.
        if (parentId.isNotBlank()) body.put("parentId", parentId)
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val root = json(c)
        return root.optString("id") to root.optInt("commentCount")
    }

    fun likeComment(id: String): Pair<Boolean, Int> {
        val c = open("/comment/like").apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json") }
        c.outputStream.use { it.write(JSONObject().put("commentId", id).toString().toByteArray(Charsets.UTF_8)) }
        val root = json(c)
        return root.optBoolean("liked") to root.optInt("likeCount")
    }

    /**
     * The reply is parsed only so that a non-2xx status throws; nothing is returned.
     */
    fun deleteVideo(id: String) {
        val c = open("/delete").apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json") }
        c.outputStream.use { it.write(JSONObject().put("videoId", id).toString().toByteArray(Charsets.UTF_8)) }
        json(c)
    }

    fun updateVideo(id: String, caption: String) {
        val c = open("/update").apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json") }
        c.outputStream.use { it.write(JSONObject().put("videoId", id).put("caption", caption).toString().toByteArray(Charsets.UTF_8)) }
        json(c)
    }

    fun reportVideo(id: String, reason: String) {
        val c = open("/report").apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json") }
        c.outputStream.use { it.write(JSONObject().put("videoId", id).put("reason", reason).toString().toByteArray(Charsets.UTF_8)) }
        json(c)
    }

    /**
     * Unlike feed, this makes a single request with no cursor and returns whatever list the server
     * sends.
     */
    fun myVideos(): List<ShortVideoItem> {
        val root = json(open("/mine"))
        val arr = root.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { item(arr.getJSONObject(it)) }
    }

    fun notifications(cursor: Int = 0, limit: Int = 30): Pair<List<ShortVideoNotification>, Int?> {
        val root = json(open("/notifications?cursor=$cursor&limit=$limit"))
        val arr = root.optJSONArray("items") ?: return emptyList<ShortVideoNotification>() to null
        val out = ArrayList<ShortVideoNotification>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(ShortVideoNotification(
                o.optLong("id"),
                o.optString("actorId"),
                o.optString("actor"),
                o.optString("avatar"),
                o.optString("kind"),
                o.optString("videoId"),
                o.optString("videoCaption"),
                o.optString("videoCover"),
                o.optString("commentId"),
                o.optString("commentText"),
                o.optLong("createdAt"),
                o.optBoolean("read"),
            ))
        }
        return out to if (root.isNull("nextCursor")) null else root.optInt("nextCursor")
    }

    fun unreadNotifications(): Int = json(open("/notifications/unread")).optInt("count")

    fun markNotificationsRead() {
        val c = open("/notifications/read").apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json") }
        // The endpoint is sent an empty JSON object as its body.
        c.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
        json(c)
    }

    fun deleteComment(id: String): Int {
        val c = open("/comment/delete").apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json") }
        c.outputStream.use { it.write(JSONObject().put("commentId", id).toString().toByteArray(Charsets.UTF_8)) }
        return json(c).optInt("commentCount")
    }

    fun comments(videoId: String, cursor: Int = 0, limit: Int = 20): Pair<List<ShortVideoComment>, Int?> {
        // videoId is encoded because it is placed in the query string.
        val root = json(open("/comments?videoId=${java.net.URLEncoder.encode(videoId, "UTF-8")}&cursor=$cursor&limit=$limit"))
        val arr = root.optJSONArray("items") ?: return emptyList<ShortVideoComment>() to null
        val out = ArrayList<ShortVideoComment>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(ShortVideoComment(
                o.optString("id"),
                o.optString("authorId"),
                o.optString("author"),
                o.optString("avatar"),
                o.optString("content"),
                o.optLong("createdAt"),
                o.optBoolean("mine"),
                o.optString("parentId"),
                o.optString("replyToId"),
                o.optString("replyTo"),
                o.optInt("likeCount"),
                o.optBoolean("liked"),
            ))
        }
        return out to if (root.isNull("nextCursor")) null else root.optInt("nextCursor")
    }

    @Throws(IOException::class)
    fun upload(file: File, caption: String, durationMs: Long): ShortVideoItem {
        // The caption goes in the query string because the body holds only the video bytes.
        val c = open("/upload?caption=${java.net.URLEncoder.encode(caption, "UTF-8")}").apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "video/mp4")
            // Fixed-length mode streams the file without buffering it in memory, so exactly
            // file.length() bytes must be written.
            setFixedLengthStreamingMode(file.length())
            // Overrides the defaults from open, giving the longer transfer up to 180 s to read.
            connectTimeout = 15_000
            readTimeout = 180_000
        }
        // Copies in 128 KiB chunks and closes the output stream before json reads the reply.
        file.inputStream().use { input -> c.outputStream.use { input.copyTo(it, 131072) } }
        val root = json(c)
        // The author id is the part of Api.userId before the first ":" with a leading "@" removed,
        // so "@ana:host" becomes "ana". Avatar is blank, counts are zero and liked is false.
        // durationMs falls back to the caller's value when the reply lacks it.
        return ShortVideoItem(root.optString("id"), Api.userId?.substringBefore(":")?.removePrefix("@") ?: "", Api.displayName ?: "", "",
            caption, root.optString("url"), root.optString("cover"), root.optLong("durationMs", durationMs), 0, 0, false)
    }
}
