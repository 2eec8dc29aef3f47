// Stand-in server (stubs/server): the short-video API under /rain/video: feed (cursor, sort new / hot), likes,
// comments with replies and likes, raw mp4 uploads kept in the media store, my videos, reports, notifications.
package com.dalvanix.jialian.server

import org.json.JSONArray
import org.json.JSONObject

private class Video(val id: String, val author: String, var caption: String, val url: String, val ts: Long) {
    val likes = HashSet<String>()
}
private class Comment(val id: String, val video: String, val author: String, val content: String, val parent: String,
                      val replyTo: String, val ts: Long) { val likes = HashSet<String>() }

fun shortVideoRoutes(s: StubServer) {
    val d = s.data
    val videos = LinkedHashMap<String, Video>()
    val comments = LinkedHashMap<String, Comment>()
    val notes = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()
    val read = HashMap<String, Long>()
    val p = "/rain/video"
    fun name(id: String) = d.accounts[id]?.displayName ?: id
    fun avatar(id: String) = d.profiles[id]?.optString("avatar").orEmpty()
    fun video(id: String) = videos[id] ?: throw ApiError(404, "M_NOT_FOUND", "视频不存在")
    fun count(v: Video) = comments.values.count { it.video == v.id }
    fun json(v: Video, me: String) = JSONObject().put("id", v.id).put("authorId", v.author).put("author", name(v.author))
        .put("avatar", avatar(v.author)).put("caption", v.caption).put("url", v.url).put("cover", "")
        .put("likeCount", v.likes.size).put("commentCount", count(v)).put("liked", me in v.likes)
    fun json(c: Comment, me: String) = JSONObject().put("id", c.id).put("authorId", c.author).put("author", name(c.author))
        .put("avatar", avatar(c.author)).put("content", c.content).put("createdAt", c.ts).put("mine", c.author == me)
        .put("parentId", c.parent).put("replyToId", c.replyTo).put("replyTo", comments[c.replyTo]?.let { name(it.author) } ?: "")
        .put("likeCount", c.likes.size).put("liked", me in c.likes)
    /** one page of list from the query's cursor and limit; nextCursor null at the end */
    fun <T> page(r: Req, list: List<T>, out: (T) -> List<JSONObject>): JSONObject {
        val from = r.query["cursor"]?.toInt() ?: 0
        val to = minOf(list.size, from + (r.query["limit"]?.toInt() ?: 20))
        return JSONObject().put("items", JSONArray(list.subList(minOf(from, to), to).flatMap(out)))
            .put("nextCursor", if (to < list.size) to else JSONObject.NULL)
    }
    fun note(to: String, actor: String, kind: String, v: Video, c: Comment? = null) {
        if (to != actor) notes += JSONObject().put("id", notes.size + 1L).put("to", to).put("actorId", actor).put("actor", name(actor))
            .put("avatar", avatar(actor)).put("kind", kind).put("videoId", v.id).put("videoCaption", v.caption).put("videoCover", "")
            .put("commentId", c?.id ?: "").put("commentText", c?.content ?: "").put("createdAt", System.currentTimeMillis())
    }
    fun on(method: String, path: String, h: (Req, String) -> JSONObject) = s.route(method, p + path) { r -> val me = r.me().id; synchronized(d.lock) { h(r, me) } }

    on("GET", "/feed") { r, me ->
        val newest = videos.values.reversed()
        page(r, if (r.query["sort"] == "hot") newest.sortedByDescending { it.likes.size + count(it) } else newest) { listOf(json(it, me)) }
    }
    on("GET", "/item") { r, me -> JSONObject().put("item", json(video(r.query["videoId"] ?: ""), me)) }
    on("GET", "/mine") { _, me -> JSONObject().put("items", JSONArray(videos.values.reversed().filter { it.author == me }.map { json(it, me) })) }
    on("POST", "/upload") { r, me ->
        val id = d.nextId("v")
        val url = "/media/file/${store(s, r)}"
        videos[id] = Video(id, me, r.query["caption"] ?: "", url, System.currentTimeMillis())
        JSONObject().put("id", id).put("url", url).put("cover", "")
    }
    fun mine(r: Req, me: String) = video(r.body.getString("videoId")).also { if (it.author != me) throw ApiError(403, "M_FORBIDDEN", "只能修改自己的视频") }
    on("POST", "/update") { r, me -> mine(r, me).caption = r.body.getString("caption"); JSONObject() }
    on("POST", "/delete") { r, me -> videos.remove(mine(r, me).id); comments.values.removeIf { it.video == r.body.getString("videoId") }; JSONObject() }
    on("POST", "/report") { r, me ->
        if (r.body.optString("reason").isBlank()) throw ApiError(400, "M_BAD_JSON", "请选择举报原因")
        reports += JSONObject().put("videoId", video(r.body.getString("videoId")).id).put("by", me).put("reason", r.body.getString("reason")); JSONObject()
    }
    on("POST", "/like") { r, me ->
        val v = video(r.body.getString("videoId"))
        val liked = if (v.likes.remove(me)) false else { v.likes += me; note(v.author, me, "like", v); true }
        JSONObject().put("liked", liked).put("likeCount", v.likes.size)
    }
    on("GET", "/comments") { r, me ->
        val v = video(r.query["videoId"] ?: "")
        val all = comments.values.filter { it.video == v.id }
        // pages of root comments, each with all its replies
        page(r, all.filter { it.parent.isEmpty() }) { root -> listOf(json(root, me)) + all.filter { it.parent == root.id }.map { json(it, me) } }
    }
    on("POST", "/comment") { r, me ->
        val v = video(r.body.getString("videoId"))
        val text = r.body.optString("content").trim()
        if (text.isEmpty()) throw ApiError(400, "M_BAD_JSON", "评论不能为空")
        val to = r.body.optString("parentId").takeIf { it.isNotEmpty() }?.let { comments[it] ?: throw ApiError(404, "M_NOT_FOUND", "评论不存在") }
        val c = Comment(d.nextId("c"), v.id, me, text, to?.let { it.parent.ifEmpty { it.id } } ?: "", to?.id ?: "", System.currentTimeMillis())
        comments[c.id] = c
        note(v.author, me, "comment", v, c)
        if (to != null && to.author != v.author) note(to.author, me, "reply", v, c)
        JSONObject().put("id", c.id).put("commentCount", count(v))
    }
    on("POST", "/comment/like") { r, me ->
        val c = comments[r.body.getString("commentId")] ?: throw ApiError(404, "M_NOT_FOUND", "评论不存在")
        val liked = if (c.likes.remove(me)) false else { c.likes += me; note(c.author, me, "comment_like", video(c.video), c); true }
        JSONObject().put("liked", liked).put("likeCount", c.likes.size)
    }
    on("POST", "/comment/delete") { r, me ->
        val c = comments[r.body.getString("commentId")] ?: throw ApiError(404, "M_NOT_FOUND", "评论不存在")
        val v = video(c.video)
        if (me != c.author && me != v.author) throw ApiError(403, "M_FORBIDDEN", "只能删除自己的评论")
        comments.values.removeIf { it.id == c.id || it.parent == c.id }
        JSONObject().put("commentCount", count(v))
    }
    on("GET", "/notifications") { r, me ->
        page(r, notes.filter { it.getString("to") == me }.reversed()) { n -> listOf(JSONObject(n.toString()).put("read", n.getLong("id") <= (read[me] ?: 0L))) }
    }
    on("GET", "/notifications/unread") { _, me -> JSONObject().put("count", notes.count { it.getString("to") == me && it.getLong("id") > (read[me] ?: 0L) }) }
    on("POST", "/notifications/read") { _, me -> read[me] = notes.size.toLong(); JSONObject() }
}
