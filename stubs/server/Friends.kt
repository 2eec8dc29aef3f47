// Stand-in server (stubs/server): friends (requests with a hello, accept / reject, remark, block, delete),
// user search and cards, and invite codes. State lives in memory beside Data, under its lock.
package com.dalvanix.jialian.server

import org.json.JSONArray
import org.json.JSONObject

/** pending requests (from, to) -> (growing id, hello); friends: user -> (friend -> remark); blocked: user -> the ids they block */
internal class FriendState {
    val requests = LinkedHashMap<Pair<String, String>, Pair<Int, String>>()
    var lastRequest = 0
    val friends = HashMap<String, MutableMap<String, String>>()
    val blocked = HashMap<String, MutableSet<String>>()
    val invites = HashMap<String, MutableList<String>>()
    fun of(u: String) = friends.getOrPut(u) { LinkedHashMap() }
    fun blocks(u: String) = blocked.getOrPut(u) { HashSet() }
}

fun friendRoutes(s: StubServer) {
    val d = s.data
    val st = s.friends
    fun ok() = JSONObject().put("ok", true)
    fun user(id: String) = d.find(id.trim()) ?: throw ApiError(404, "M_NOT_FOUND", "该用户不存在")
    fun post(path: String, h: (Req, String) -> JSONObject) = s.route("POST", path) { r -> val me = r.me().id; synchronized(d.lock) { h(r, me) } }

    // found by id or by phone only while the user's privacy switch findId / findPhone allows it
    post("/user/search") { r, _ ->
        val q = r.body.optString("q").trim(); val u = user(q)
        if (d.privacy[u.id]?.optBoolean(if (u.id == d.local(q)) "findId" else "findPhone", true) == false) throw ApiError(404, "M_NOT_FOUND", "该用户不存在")
        JSONObject().put("id", u.id).put("nickname", u.displayName)
    }
    post("/user/info") { r, me ->
        val u = user(r.body.optString("id"))
        JSONObject().put("id", u.id).put("name", u.displayName).put("remark", st.of(me)[u.id] ?: "").put("blocked", u.id in st.blocks(me))
    }
    post("/friend/status") { r, me ->
        val u = user(r.body.optString("id")).id
        JSONObject().put("mutual", u in st.of(me)).put("pending", (me to u) in st.requests).put("blocked", u in st.blocks(me))
    }
    post("/friend/request") { r, me ->
        val to = user(r.body.optString("to")).id
        when {
            to == me -> throw ApiError(400, "M_INVALID_PARAM", "不能添加自己为好友")
            to in st.of(me) -> throw ApiError(400, "M_INVALID_PARAM", "已经是好友了")
            me in st.blocks(to) -> throw ApiError(403, "M_FORBIDDEN", "对方拒绝了你的申请")
            (me to to) in st.requests -> throw ApiError(400, "M_INVALID_PARAM", "已发送过申请，等对方通过")
        }
        st.requests[me to to] = ++st.lastRequest to r.body.optString("hello"); ok()
    }
    post("/friend/requests") { _, me ->
        JSONObject().put("items", JSONArray(st.requests.filterKeys { it.second == me }.map { (k, v) ->
            val name = d.accounts[k.first]?.displayName ?: k.first
            JSONObject().put("id", v.first).put("from", k.first).put("name", name).put("nickname", name).put("hello", v.second)
        }))
    }
    post("/friend/accept") { r, me ->
        val from = r.body.optString("from")
        st.requests.remove(from to me) ?: throw ApiError(404, "M_NOT_FOUND", "没有这条好友申请")
        st.requests.remove(me to from); st.of(me)[from] = ""; st.of(from)[me] = ""; ok()
    }
    post("/friend/reject") { r, me -> st.requests.remove(r.body.optString("from") to me); ok() }
    post("/friend/list") { _, me ->
        JSONObject().put("friends", JSONArray(st.of(me).map { (id, remark) ->
            JSONObject().put("id", id).put("remark", remark).put("name", d.accounts[id]?.displayName ?: id).put("rain_id", id)
        }))
    }
    post("/friend/remark") { r, me ->
        val f = r.body.optString("friend")
        if (f !in st.of(me)) throw ApiError(404, "M_NOT_FOUND", "不是好友")
        st.of(me)[f] = r.body.optString("remark"); ok()
    }
    post("/friend/block") { r, me ->
        val u = user(r.body.optString("id")).id
        if (r.body.optBoolean("blocked")) st.blocks(me).add(u) else st.blocks(me).remove(u); ok()
    }
    post("/friend/delete") { r, me -> val u = r.body.optString("id"); st.of(me).remove(u); st.of(u).remove(me); ok() }
    post("/invite/mine") { _, me -> JSONObject().put("codes", JSONArray(st.invites[me] ?: emptyList<String>())) }
    // a new code also opens registration (Signup.invites) until it is used
    post("/invite/create") { _, me ->
        val code = generateSequence { (100000..999999).random().toString() }.first { it !in s.signup.invites }
        s.signup.invites += code; st.invites.getOrPut(me) { mutableListOf() } += code
        ok().put("code", code)
    }
}
