// Stand-in server (stubs/server): the app's profile, privacy, security question, devices, account deletion and feedback API.
package com.dalvanix.jialian.server

import org.json.JSONArray
import org.json.JSONObject

fun profileRoutes(s: StubServer) {
    val d = s.data
    fun ok() = JSONObject().put("ok", true)
    fun prof(a: Account) = d.profiles.getOrPut(a.id) { JSONObject() }
    fun checkPassword(a: Account, pw: String) { if (a.password != pw) throw ApiError(403, "M_FORBIDDEN", "登录密码错误") }
    // fields: nickname, avatar, statusEmoji / statusText / statusTs, patText, gender, region, signature, rain_id
    val update: (Req) -> JSONObject = { r ->
        val me = r.me()
        synchronized(d.lock) {
            val rid = r.body.optString("rain_id")
            if (rid.isNotEmpty() && (d.profiles.any { (id, p) -> id != me.id && p.optString("rain_id") == rid } || (rid != me.id && rid in d.accounts)))
                throw ApiError(400, "M_IN_USE", "rain 号已被占用")
            r.body.keys().forEach { k -> if (k != "id") prof(me).put(k, r.body.get(k)) }
            if (r.body.has("nickname")) me.displayName = r.body.getString("nickname")
            d.profileEpoch++
        }
        ok()
    }
    s.route("POST", "/profile/update", update)
    s.route("POST", "/profile/set", update)
    // the profile of the user asked for by id (the caller's own without one), as that user saved it
    s.route("POST", "/profile/get") { r ->
        val me = r.me()
        val a = d.find(r.body.optString("id").trim().ifBlank { me.id }) ?: throw ApiError(404, "M_NOT_FOUND", "该用户不存在")
        synchronized(d.lock) { JSONObject(prof(a).toString()).put("id", a.id).put("nickname", a.displayName) }
    }
    // The user in the path is ignored and the caller's own avatar is set, whereas a homeserver
    // refuses to change another user's profile.
    s.route("PUT", "/_matrix/client/v3/profile/{}/avatar_url") { r ->
        synchronized(d.lock) { prof(r.me()).put("avatar", r.body.getString("avatar_url")); d.profileEpoch++ }; JSONObject()
    }
    // grows whenever a profile or avatar changes (the app then reloads avatars)
    s.route("POST", "/profile/epoch") { r -> r.me(); JSONObject().put("epoch", synchronized(d.lock) { d.profileEpoch }) }
    s.route("POST", "/profile/privacy/get") { r -> synchronized(d.lock) { JSONObject(d.privacy[r.me().id]?.toString() ?: "{}") } }
    s.route("POST", "/profile/privacy/set") { r ->
        synchronized(d.lock) { val p = d.privacy.getOrPut(r.me().id) { JSONObject() }; r.body.keys().forEach { p.put(it, r.body.getBoolean(it)) }; JSONObject(p.toString()) }
    }
    s.route("POST", "/security/set") { r ->
        val me = r.me()
        synchronized(d.lock) { checkPassword(me, r.body.optString("password")); me.question = r.body.getString("question"); me.answer = r.body.getString("answer") }
        ok()
    }
    s.route("POST", "/profile/account/devices/revoke") { r ->
        val me = r.me()
        synchronized(d.lock) {
            checkPassword(me, r.body.optString("password"))
            if (!me.devices.values.removeAll { it == r.body.getString("deviceId") }) throw ApiError(404, "M_NOT_FOUND", "设备不存在")
        }
        ok()
    }
    s.route("POST", "/profile/account/delete") { r ->
        val me = r.me()
        synchronized(d.lock) { checkPassword(me, r.body.optString("password")); d.accounts.remove(me.id); d.profiles.remove(me.id) }
        ok()
    }
    s.route("POST", "/feedback") { r ->
        val me = r.me()
        if (r.body.optString("text").isBlank()) throw ApiError(400, "M_BAD_JSON", "内容不能为空")
        synchronized(d.lock) { d.feedback += JSONObject(r.body.toString()).put("user", me.id).put("ts", System.currentTimeMillis()) }
        ok()
    }
    s.route("POST", "/feedback/mine") { r ->
        val me = r.me()
        JSONObject().put("items", JSONArray(synchronized(d.lock) { d.feedback.filter { it.optString("user") == me.id } }))
    }
}
