// Stand-in server (stubs/server): accounts, login, devices and the app's account API.
package com.dalvanix.jialian.server

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** the security questions of the registration form (RegisterNew sends the index) */
val QUESTIONS = listOf("我的小学叫什么名字", "我母亲的名字", "我第一只宠物的名字", "我出生的城市",
    "我最好的朋友叫什么", "我最喜欢的食物", "我的第一辆车是什么", "我父亲的生日")

/** invite codes required for registration while needInvite is set (handed out by the invite API) */
class Signup(var needInvite: Boolean = false) { val invites = mutableSetOf<String>() }

fun accountRoutes(s: StubServer) {
    val d = s.data
    val signup = s.signup
    fun ok() = JSONObject().put("ok", true)
    fun forbidden(): Nothing = throw ApiError(403, "M_FORBIDDEN", "Invalid username or password")
    fun account(name: String) = d.find(name.trim()) ?: throw ApiError(404, "M_NOT_FOUND", "User not found")

    s.route("GET", "/_matrix/client/versions") { JSONObject().put("versions", JSONArray().put("v1.11")) }
    s.route("POST", "/register/status") { JSONObject().put("needInvite", signup.needInvite) }
    // two forms: id + password + question (login screen), or phone + nickname + qIndex + invite (RegisterNew)
    s.route("POST", "/register") { r ->
        val b = r.body
        val pw = b.optString("password")
        if (pw.length < 6) throw ApiError(400, "M_WEAK_PASSWORD", "密码至少 6 位")
        synchronized(d.lock) {
            if (b.has("username")) {
                val id = b.getString("username").trim()
                if (!id.matches(Regex("[A-Za-z0-9_.-]{3,32}"))) throw ApiError(400, "M_INVALID_USERNAME", "ID 只能是 3-32 位字母、数字")
                if (id in d.accounts) throw ApiError(400, "M_USER_IN_USE", "账号已存在")
                d.accounts[id] = Account(id, pw, b.optString("question"), b.optString("answer"), b.optString("phone"), id)
                ok().put("user_id", d.userId(id))
            } else {
                val phone = b.optString("phone")
                if (d.find(phone) != null) throw ApiError(400, "M_USER_IN_USE", "手机号已注册")
                val invite = b.optString("invite")
                if (signup.needInvite && !signup.invites.remove(invite)) throw ApiError(403, "M_FORBIDDEN", "邀请码无效")
                val id = generateSequence(880001 + d.accounts.size) { it + 1 }.map { it.toString() }.first { it !in d.accounts }
                val q = QUESTIONS.getOrElse(b.optInt("qIndex")) { QUESTIONS[0] }
                d.accounts[id] = Account(id, pw, q, b.optString("qAnswer"), phone, b.optString("nickname").ifBlank { id })
                JSONObject().put("id", id)
            }
        }
    }
    s.route("POST", "/question") { r ->
        JSONObject().put("question", account(r.body.optString("username")).question)
    }
    s.route("POST", "/reset") { r ->
        val a = account(r.body.optString("username"))
        synchronized(d.lock) {
            if (a.answer.isBlank() || a.answer.trim() != r.body.optString("answer").trim()) throw ApiError(403, "M_FORBIDDEN", "密保答案错误")
            val pw = r.body.optString("newPassword")
            if (pw.length < 6) throw ApiError(400, "M_WEAK_PASSWORD", "密码至少 6 位")
            a.password = pw
            a.devices.clear()
        }
        ok()
    }
    s.route("POST", "/_matrix/client/v3/login") { r ->
        val b = r.body
        // The login type is never read, so any type is accepted here, while a homeserver refuses
        // types it does not offer.
        val name = b.optJSONObject("identifier")?.optString("user") ?: b.optString("user")
        val a = d.find(name) ?: forbidden()
        synchronized(d.lock) {
            if (a.password != b.optString("password")) forbidden()
            val token = UUID.randomUUID().toString()
            val device = b.optString("device_id").ifBlank { d.nextId("DEV") }
            // A device id that is given again gets one more token beside its old ones, unlike a
            // homeserver, which invalidates that device's earlier tokens.
            a.devices[token] = device; a.lastSeen[token] = System.currentTimeMillis()
            b.optString("initial_device_display_name").takeIf { it.isNotBlank() }?.let { a.deviceNames[device] = it }
            JSONObject().put("user_id", d.userId(a.id)).put("access_token", token).put("device_id", device)
                .put("home_server", d.serverName)
        }
    }
    s.route("GET", "/_matrix/client/v3/account/whoami") { r ->
        JSONObject().put("user_id", d.userId(r.me().id)).put("device_id", r.me().devices[r.token])
    }
    s.route("POST", "/_matrix/client/v3/logout") { r -> synchronized(d.lock) { r.me().devices.remove(r.token) }; JSONObject() }
    s.route("POST", "/_matrix/client/v3/account/password") { r ->
        val me = r.me()
        // Without auth this is a plain 401 error with no flows or session, unlike a homeserver,
        // which starts user-interactive auth here.
        val auth = r.body.optJSONObject("auth") ?: throw ApiError(401, "M_FORBIDDEN", "auth required")
        synchronized(d.lock) {
            if (auth.optString("password") != me.password) throw ApiError(403, "M_FORBIDDEN", "Invalid password")
            me.password = r.body.getString("new_password")
            if (r.body.optBoolean("logout_devices", true)) me.devices.keys.retainAll(setOf(r.token))
        }
        JSONObject()
    }
    s.route("GET", "/_matrix/client/v3/devices") { r ->
        val arr = JSONArray()
        synchronized(d.lock) { r.me().run { devices.forEach { (t, id) -> arr.put(JSONObject().put("device_id", id).put("display_name", deviceNames[id]).put("last_seen_ts", lastSeen[t])) } } }
        JSONObject().put("devices", arr)
    }
    s.route("GET", "/_matrix/client/v3/profile/{}/displayname") { r ->
        JSONObject().put("displayname", account(r.params[0]).displayName)
    }
    s.route("PUT", "/_matrix/client/v3/profile/{}/displayname") { r ->
        if (d.local(r.params[0]) != r.me().id) throw ApiError(403, "M_FORBIDDEN", "Not your profile")
        synchronized(d.lock) { r.me().displayName = r.body.getString("displayname"); d.profileEpoch++ }
        JSONObject()
    }
    // The body is ignored and no presence is kept, unlike a homeserver, which stores the status
    // that was set.
    s.route("PUT", "/_matrix/client/v3/presence/{}/status") { r -> r.me(); JSONObject() }
    s.route("POST", "/profile/me") { r ->
        val me = r.me()
        JSONObject(synchronized(d.lock) { d.profiles[me.id]?.toString() } ?: "{}").put("id", me.id).put("nickname", me.displayName).put("phone", me.phone)
    }
}
