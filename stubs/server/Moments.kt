// Stand-in server (stubs/server): moments (text with images or a video), likes, comments, delete (own only),
// notifications to the author on likes / comments by others, and each user's moments cover.
package com.dalvanix.jialian.server

import org.json.JSONArray
import org.json.JSONObject

private class Moment(val id: Int, val author: String, val text: String, val media: String, val thumb: String, val dur: Long) {
    val created = System.currentTimeMillis()
    val likes = mutableListOf<String>()
    val comments = mutableListOf<Pair<String, String>>()
}

/** moments newest first; notes: user -> their notifications; covers: user -> cover url */
private class MomentState {
    val moments = mutableListOf<Moment>()
    val notes = HashMap<String, MutableList<JSONObject>>()
    val covers = HashMap<String, String>()
}

fun momentRoutes(s: StubServer) {
    val d = s.data
    val st = MomentState()
    fun post(path: String, h: (Req, String) -> JSONObject) = s.route("POST", path) { r -> val me = r.me().id; synchronized(d.lock) { h(r, me) } }
    // a caller sees their own moments and their friends', none of a user they block
    fun sees(me: String, m: Moment) = m.author == me || (m.author in s.friends.of(me) && m.author !in s.friends.blocks(me))
    fun moment(r: Req) = st.moments.firstOrNull { it.id == r.body.optInt("moment_id") && sees(r.me().id, it) } ?: throw ApiError(404, "M_NOT_FOUND", "动态不存在")
    fun note(m: Moment, actor: String, kind: String, text: String = "") {
        if (actor != m.author) st.notes.getOrPut(m.author) { mutableListOf() }.add(0, JSONObject().put("kind", kind).put("actor", actor)
            .put("text", text).put("moment_id", m.id).put("moment_text", m.text).put("ts", System.currentTimeMillis()).put("read", false))
    }

    post("/moment/post") { r, me ->
        val b = r.body
        if (b.optString("text").isBlank() && b.optString("media").isBlank()) throw ApiError(400, "M_BAD_JSON", "内容不能为空")
        val m = Moment((st.moments.maxOfOrNull { it.id } ?: 0) + 1, me, b.optString("text"), b.optString("media"), b.optString("thumb"), b.optLong("dur"))
        st.moments.add(0, m)
        JSONObject().put("id", m.id)
    }
    post("/moment/feed") { _, me ->
        JSONObject().put("moments", JSONArray(st.moments.filter { sees(me, it) }.map { m ->
            JSONObject().put("id", m.id).put("author", m.author).put("name", d.accounts[m.author]?.displayName ?: m.author)
                .put("text", m.text).put("media", m.media).put("thumb", m.thumb).put("dur", m.dur).put("created", m.created)
                .put("likes", JSONArray(m.likes)).put("comments", JSONArray(m.comments.map { JSONArray().put(it.first).put(it.second) }))
        }))
    }
    post("/moment/like") { r, me ->
        val m = moment(r)
        if (!m.likes.remove(me)) { m.likes += me; note(m, me, "like") }
        JSONObject().put("liked", me in m.likes).put("likes", m.likes.size)
    }
    post("/moment/comment") { r, me ->
        val m = moment(r); val t = r.body.optString("text").trim()
        if (t.isEmpty()) throw ApiError(400, "M_BAD_JSON", "评论不能为空")
        m.comments += me to t; note(m, me, "comment", t)
        JSONObject().put("comments", m.comments.size)
    }
    post("/moment/delete") { r, me ->
        val m = moment(r)
        if (m.author != me) throw ApiError(403, "M_FORBIDDEN", "只能删除自己的动态")
        st.moments.remove(m); JSONObject().put("ok", true)
    }
    post("/moment/notify") { _, me ->
        val n = st.notes[me].orEmpty()
        JSONObject().put("items", JSONArray(n)).put("unread", n.count { !it.getBoolean("read") })
    }
    post("/moment/notify/read") { _, me -> st.notes[me].orEmpty().forEach { it.put("read", true) }; JSONObject().put("ok", true) }
    post("/cover/set") { r, me -> st.covers[me] = r.body.getString("url"); JSONObject().put("ok", true) }
    post("/cover/get") { r, _ ->
        val id = d.local(r.body.optString("id"))
        JSONObject().put("id", id).put("url", st.covers[id] ?: "").put("thumb", st.covers[id] ?: "")
    }
}
