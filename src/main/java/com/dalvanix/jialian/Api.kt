/*
 * Sends every server request the app makes through HttpURLConnection, with the session (server
 * address, token, user ID, nickname, application context) held in volatile fields that login fills
 * and logout clears. Nearly every method funnels into `call`, which sends optional JSON, parses
 * the reply and throws the server's `error` text for HTTP 400 and above. Helpers that want a
 * fallback catch that exception and return an empty object, -1, "" or false. Results are cached in
 * a bitmap LRU, a room-name map, an avatar-address map and the SharedPreferences file "rain",
 * while the `Bus` counters let Compose observers reload after a change.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 服务器接口：Matrix 客户端 API 与应用自有 API（阻塞调用，失败抛出服务器的错误文本）。 */
object Api {
    /** 服务器地址：登录页填写，存于 prefs "base" */
    @Volatile var base = "http://127.0.0.1:8008"
    /**
     * Sent as the Bearer header by default in call; while it is null, requests go without an
     * Authorization header.
     */
    @Volatile var token: String? = null
    @Volatile var userId: String? = null
    @Volatile var displayName: String? = null
    /**
     * Every SharedPreferences and service access below goes through this context; while it is null
     * those reads and writes are skipped.
     */
    @Volatile var appCtx: Context? = null
    /** 正在进行的 /sync 长轮询连接，SyncService.notifyLocalChange 断开它以立即再同步 */
    @Volatile internal var polling: HttpURLConnection? = null
    private const val MATRIX_V3 = "/_matrix/client/v3"

    /** 头像/封面更新的广播：bump 一次，观察者重新加载 */
    class Bus { val version = mutableIntStateOf(0); fun bump() { version.intValue++ } }
    /**
     * Each bus is a Compose int state, so a composable that reads version.intValue recomposes
     * after bump(); Avatar keys its picture load on AvatarBus this way.
     */
    val AvatarBus = Bus()
    val CoverBus = Bus()
    /**
     * LruCache counts entries by default, so this holds at most 32 decoded bitmaps and evicts the
     * least recently used one.
     */
    private val bitmaps = android.util.LruCache<String, Bitmap>(32)
    /**
     * Room ID to resolved name; filled by roomNameCached and rememberRoomName, and emptied on
     * logout.
     */
    private val roomNames = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Matrix 服务器名（用户 ID 冒号后的部分） */
    fun host(): String = userId?.substringAfter(":", "")?.ifBlank { null } ?: (URL(base).host ?: "")

    fun fullId(id: String): String = if (id.startsWith("@")) id else "@$id:${host()}"

    /**
     * URLEncoder uses form encoding, which turns spaces into "+"; the replace makes them valid in
     * path segments, so "a b" becomes "a%20b". A literal "+" was already encoded as "%2B", so the
     * replace leaves it alone.
     */
    fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    fun openConn(url: String): HttpURLConnection = URL(url).openConnection() as HttpURLConnection

    /** body: JSONObject 或 JSON 字符串；非 2xx 抛出服务器的 error 文本 */
    fun call(method: String, path: String, body: Any? = null, auth: String? = token): JSONObject {
        // The base is prepended verbatim, so path must start with "/" and base must not end with
        // one; loginSmart trims the trailing slash.
        val c = openConn(base + path)
        c.requestMethod = method
        c.connectTimeout = 15_000
        // A /sync long poll that gets no data within 60 seconds fails here with a timeout
        // exception.
        c.readTimeout = 60_000
        auth?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Publishes the sync connection so another thread can disconnect it. The finally block
        // clears the field only if it still holds this connection, so a newer poll registered in
        // the meantime stays published.
        if (path.startsWith("$MATRIX_V3/sync")) polling = c
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // body.toString() covers both accepted kinds, a JSONObject or a ready JSON string,
                // and Kotlin's toByteArray encodes it as UTF-8.
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading the status code blocks until the server answers; connection failures throw
            // here as IOExceptions, not as the RuntimeException below.
            val code = c.responseCode
            // Codes below 400 read the normal stream and the rest read the error stream, which can
            // be null; a missing body becomes "".
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
            // A blank or non-object body becomes an empty object instead of failing, so an HTML
            // error page parses as {}.
            val json = try { JSONObject(text.ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
            // A 403 with body {"error":"Forbidden"} throws "Forbidden"; without an error field the
            // message is "HTTP 403".
            if (code >= 400) throw RuntimeException(json.optString("error").ifBlank { "HTTP $code" })
            return json
        } finally { if (polling === c) polling = null }
    }

    fun social(path: String, body: JSONObject): JSONObject = call("POST", path, body)

    fun accountCall(path: String, body: JSONObject): JSONObject = call("POST", path, body)

    /** 账号可以是 rain 号或手机号；成功后 token/userId/displayName 已就绪 */
    fun loginSmart(user: String, pass: String, base: String): Boolean {
        this.base = base.trim().trimEnd('/')
        val r = call("POST", "$MATRIX_V3/login", JSONObject().put("type", "m.login.password")
            .put("identifier", JSONObject().put("type", "m.id.user").put("user", user)).put("password", pass))
        // getString throws when a key is missing, so the exception escapes loginSmart and any
        // fields assigned earlier keep their new values.
        token = r.getString("access_token")
        userId = r.getString("user_id")
        // The nickname lookup is best effort: a failure or a blank nickname leaves displayName
        // null, and the login still succeeds. The lookup sends the account as typed, not the
        // returned user_id.
        displayName = try { call("POST", "/profile/me", JSONObject().put("id", user)).optString("nickname").ifBlank { null } } catch (_: Exception) { null }
        // Every path that reaches this line returns true; failures leave as exceptions instead.
        return true
    }

    fun logout() {
        // 主线程不许联网：注销请求带着原令牌在后台线程发出
        val t = token
        // The token captured in t is used because the fields are cleared right after the thread
        // starts, before the request runs.
        Thread { try { call("POST", "$MATRIX_V3/logout", JSONObject(), t) } catch (e: Exception) { noteError("logout ${e.message}") } }.start()
        token = null; userId = null; displayName = null
        // 退出后不再后台同步，也不再被保活闹钟拉起
        appCtx?.let { it.stopService(android.content.Intent(it, SyncService::class.java)); KeepAlive.cancelRevive(it) }
        // Cached room names and avatars from this session are dropped, so the next login starts
        // with empty caches.
        roomNames.clear(); clearAvatarCache()
    }

    /** 探测当前服务器是否可达；不可达时抛出 */
    fun probeAndPickBase() { call("GET", "/_matrix/client/versions") }

    fun onWifi(): Boolean {
        // Without a context or an active network this reports false.
        val cm = appCtx?.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    fun noteError(msg: String) { Log.w("rainapi", msg) }

    /**
     * When no user is logged in, the elvis return leaves the function before any request is made.
     */
    fun presencePing() { call("PUT", "$MATRIX_V3/presence/${enc(userId ?: return)}/status", JSONObject().put("presence", "online")) }

    fun joinedRooms(): List<String> {
        val a = call("GET", "$MATRIX_V3/joined_rooms").optJSONArray("joined_rooms") ?: JSONArray()
        return List(a.length()) { a.getString(it) }
    }

    /** 最近 limit 条事件，按时间从旧到新 */
    fun messages(roomId: String, limit: Int): JSONArray {
        // dir=b returns the newest events first; the reversal gives oldest to newest, so chunk
        // [e3, e2, e1] becomes [e1, e2, e3].
        val chunk = call("GET", "$MATRIX_V3/rooms/${enc(roomId)}/messages?dir=b&limit=$limit").optJSONArray("chunk") ?: JSONArray()
        return JSONArray((chunk.length() - 1 downTo 0).map { chunk.get(it) })
    }

    /** 房间名；没有名字时用其他成员的昵称 */
    fun roomName(roomId: String): String {
        // Any failure, including an error reply for a room without a name event, falls through to
        // the member-name fallback.
        try { return call("GET", "$MATRIX_V3/rooms/${enc(roomId)}/state/m.room.name").getString("name") } catch (_: Exception) {}
        val joined = call("GET", "$MATRIX_V3/rooms/${enc(roomId)}/joined_members").optJSONObject("joined") ?: JSONObject()
        // Joins the other members' display names with "、" and uses the ID when a name is blank; a
        // room where we are the only joined member yields "".
        return joined.keys().asSequence().filter { it != userId }
            .joinToString("、") { joined.optJSONObject(it)?.optString("display_name").orEmpty().ifBlank { it } }
    }

    /**
     * Only the first lookup for a room goes to the network; a thrown failure caches nothing, while
     * an empty result is cached like any other name.
     */
    fun roomNameCached(roomId: String): String = roomNames[roomId] ?: roomName(roomId).also { roomNames[roomId] = it }

    /** 发一条原样的 m.room.message（content 为 JSON 文本） */
    fun sendRaw(ctx: Context, roomId: String, content: String): String =
        call("PUT", "$MATRIX_V3/rooms/${enc(roomId)}/send/m.room.message/${UUID.randomUUID()}", content).optString("event_id")

    /** 资料版本号，头像/封面有变化时服务器加一；读不到为 -1 */
    fun profileEpoch(): Int = try { social("/profile/epoch", JSONObject()).optInt("epoch", -1) } catch (_: Exception) { -1 }

    fun cachedBitmap(key: String): Bitmap? = bitmaps.get(key)

    fun cacheBitmap(key: String, bitmap: Bitmap) { bitmaps.put(key, bitmap) }

    /** 用户 -> 头像地址（已向服务器问过的），随头像缓存一起清 */
    internal val avatarUrls = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Clears both caches together, so the next avatarBitmap call asks the server for the address
     * again before it loads the image.
     */
    fun clearAvatarCache() { bitmaps.evictAll(); avatarUrls.clear() }

    /** 好友列表变化（接受、删除）时加一，通讯录据此重载 */
    val FriendBus = Bus()

    /** 与某人的私聊：先查本地记下的（prefs "dm_<用户>"），再查账号数据 m.direct 与只有我们两人的已加入私聊房间（建房时标了 is_direct），都没有才建房邀请对方并记下 */
    fun createDirect(user: String): String {
        // Normalised to a full ID so the prefs key, the m.direct lookup and the member comparison
        // all match, e.g. "bob" becomes "@bob:host".
        val u = fullId(user)
        // A room remembered in prefs is returned without checking with the server.
        appCtx?.getSharedPreferences("rain", Context.MODE_PRIVATE)?.getString("dm_$u", null)?.let { return it }
        // Takes the first room listed under this user in m.direct (directData gives {} on
        // failure). If that is missing or blank, every joined room is scanned for one whose joined
        // members are exactly us two and whose create event has is_direct; each candidate costs
        // several requests.
        val known = directData().optJSONArray(u)?.optString(0)
        (known?.ifBlank { null } ?: joinedRooms().firstOrNull { members(it).keys == setOf(userId, u) && roomStateInfo(it).second })?.let { rememberDirect(u, it); return it }
        // Reached only when no existing room was found; the new room is created as direct and the
        // invite goes to the full ID.
        val rid = call("POST", "$MATRIX_V3/createRoom", JSONObject().put("is_direct", true).put("invite", JSONArray().put(u))).getString("room_id")
        // Remembered before the account data update, so a failure there still leaves the room
        // reusable on this device.
        rememberDirect(u, rid)
        // runBlocking waits on this thread for the suspend function; it receives the bare local
        // part ("@bob:host" becomes "bob"), and its failure is only logged.
        try { kotlinx.coroutines.runBlocking { updateDirectRoom(u.removePrefix("@").substringBefore(":"), rid) } } catch (e: Exception) { noteError("m.direct ${e.message}") }
        return rid
    }

    /**
     * The key is "dm_" plus the full user ID, which matches the lookup at the start of
     * createDirect.
     */
    fun rememberDirect(user: String, rid: String) { appCtx?.getSharedPreferences("rain", Context.MODE_PRIVATE)?.edit()?.putString("dm_$user", rid)?.apply() }

    fun rememberRoomName(rid: String, name: String) { roomNames[rid] = name }

    /** 记下用户的昵称（prefs "nick_<完整 ID>"），朋友圈消息、引用据此显示名字 */
    fun rememberNick(id: String, name: String) { if (name.isNotBlank()) appCtx?.getSharedPreferences("rain", Context.MODE_PRIVATE)?.edit()?.putString("nick_${fullId(id)}", name)?.apply() }

    /**
     * True when the reply contains room_id; errors propagate as exceptions, and joinNow turns them
     * into false.
     */
    fun joinRoom(roomId: String): Boolean = call("POST", "$MATRIX_V3/join/${enc(roomId)}").has("room_id")

    /**
     * The sender passed on is our own local part, derived as in the account screen, and the
     * greeting is wrapped in a Compose state for the callee.
     */
    suspend fun addFriendByRain(uid: String, hello: String) =
        friendRequestSend((userId ?: "").substringBefore(":").removePrefix("@"), uid, androidx.compose.runtime.mutableStateOf(hello))

    suspend fun friendStatus(uid: String) = fetchFriendStatus(uid)

    suspend fun profileByRain(uid: String) = friendProfileRequest(uid)

    /** 从 from 令牌往前取 limit 条（空=从最新起），按旧到新；第二项是更早一页的令牌，空=已到开头 */
    fun messagesFrom(roomId: String, limit: Int, from: String): Pair<JSONArray, String> {
        // The from token is added only when non-blank; passing back the end token of one page
        // fetches the next older page.
        val r = call("GET", "$MATRIX_V3/rooms/${enc(roomId)}/messages?dir=b&limit=$limit" + if (from.isBlank()) "" else "&from=${enc(from)}")
        val chunk = r.optJSONArray("chunk") ?: JSONArray()
        // Reversed to oldest first like messages; optString gives "" when the server omits end,
        // which the contract treats as the start of the room.
        return JSONArray((chunk.length() - 1 downTo 0).map { chunk.get(it) }) to r.optString("end")
    }

    fun sendReadReceipt(roomId: String, eventId: String) { call("POST", "$MATRIX_V3/rooms/${enc(roomId)}/receipt/m.read/${enc(eventId)}", JSONObject()) }

    /** 文本消息，content 里可带引用/提及；同一 txn 重发时服务器只记一次 */
    fun sendWithTxn(roomId: String, txn: String, body: String, content: JSONObject?): String =
        sendEventWithTxn(roomId, "m.room.message", (content ?: JSONObject()).put("msgtype", "m.text").put("body", body), txn)

    /**
     * txn is URL-encoded because callers supply it, while type is inserted as given; a repeated
     * txn lets the server treat a retry as the same event.
     */
    fun sendEventWithTxn(roomId: String, type: String, content: JSONObject, txn: String): String =
        call("PUT", "$MATRIX_V3/rooms/${enc(roomId)}/send/$type/${enc(txn)}", content).optString("event_id")

    /**
     * Any error is logged and reported as false.
     */
    fun joinNow(roomId: String): Boolean =
        try { joinRoom(roomId) } catch (e: Exception) { noteError("join ${e.message}"); false }

    fun rejectInvite(roomId: String) {
        // Declining an invite is a leave on the invited room; errors are only logged.
        try { call("POST", "$MATRIX_V3/rooms/${enc(roomId)}/leave", JSONObject()) } catch (e: Exception) { noteError("reject ${e.message}") }
    }

    /** 已加入的成员：用户 ID -> 昵称 */
    fun members(roomId: String): Map<String, String> {
        val j = call("GET", "$MATRIX_V3/rooms/${enc(roomId)}/joined_members").optJSONObject("joined") ?: JSONObject()
        // Blank display names fall back to the user ID, so every joined member has a non-empty
        // label.
        return j.keys().asSequence().associateWith { j.optJSONObject(it)?.optString("display_name").orEmpty().ifBlank { it } }
    }

    /** (有 m.room.create, 创建时标了 is_direct, m.room.name 的名字) */
    fun roomStateInfo(roomId: String): Triple<Boolean, Boolean, String> {
        // The create event must be readable or this throws; only the name lookup may fail, and it
        // then gives "".
        val c = call("GET", "$MATRIX_V3/rooms/${enc(roomId)}/state/m.room.create")
        val n = try { call("GET", "$MATRIX_V3/rooms/${enc(roomId)}/state/m.room.name").optString("name") } catch (_: Exception) { "" }
        // The first element is true whenever this returns, because a failure to read the create
        // event throws instead.
        return Triple(true, c.optBoolean("is_direct"), n)
    }

    /** 账号数据 m.direct 里的全部房间 */
    fun directAccountRooms(): Set<String> {
        val j = directData()
        // Every user's room array is flattened into one set, so a room listed under two users
        // appears once.
        return j.keys().asSequence().flatMap { k -> j.optJSONArray(k)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty() }.toSet()
    }

    /** 待处理的房间邀请（一次不带 since 的 /sync 的 invite 部分） */
    fun invites(): List<RoomInvite> {
        // timeout=0 makes the sync return at once. Because the path starts with the sync prefix,
        // call also publishes this connection as polling while it runs.
        val inv = call("GET", "$MATRIX_V3/sync?timeout=0").optJSONObject("rooms")?.optJSONObject("invite") ?: return emptyList()
        return inv.keys().asSequence().map { rid ->
            val evs = inv.getJSONObject(rid).getJSONObject("invite_state").getJSONArray("events")
            val st = List(evs.length()) { evs.getJSONObject(it) }
            // Returns the content of the first stripped state event of the given type, also
            // matching state_key when one is given.
            fun of(type: String, key: String? = null) = st.firstOrNull { it.optString("type") == type && (key == null || it.optString("state_key") == key) }?.optJSONObject("content")
            // The inviter is the sender of our own m.room.member event; with none, it is "".
            val from = st.firstOrNull { it.optString("type") == "m.room.member" && it.optString("state_key") == userId }?.optString("sender").orEmpty()
            // The inviter's name comes from their own member event and falls back to their ID.
            val fromName = of("m.room.member", from)?.optString("displayname").orEmpty().ifBlank { from }
            // The title prefers m.room.name and otherwise uses the inviter's name; direct is true
            // only when the create content has is_direct set to true.
            RoomInvite(rid, of("m.room.name")?.optString("name").orEmpty().ifBlank { fromName }, fromName, from, of("m.room.create")?.optBoolean("is_direct") == true)
        }.toList()
    }

    /** 图片/视频地址：mxc:// 走媒体下载，"/" 开头的路径接在服务器地址后 */
    fun mediaUrl(mxc: String): String = when {
        mxc.startsWith("mxc://") -> "$base/_matrix/client/v1/media/download/${mxc.removePrefix("mxc://")}"
        // "/media/x" becomes base + "/media/x"; anything else, such as a full http URL, is
        // returned unchanged.
        mxc.startsWith("/") -> base + mxc
        else -> mxc
    }

    /** 建群房间并邀请 users（完整用户 ID），返回房间 ID */
    fun createGroup(users: List<String>, name: String): String =
        call("POST", "$MATRIX_V3/createRoom", JSONObject().put("name", name).put("invite", JSONArray(users))).getString("room_id")

    fun invite(roomId: String, user: String) { call("POST", "$MATRIX_V3/rooms/${enc(roomId)}/invite", JSONObject().put("user_id", user)) }

    /**
     * A random UUID txn per call means each call, including a retry, sends a separate event.
     */
    fun sendEvent(roomId: String, type: String, content: JSONObject): String =
        call("PUT", "$MATRIX_V3/rooms/${enc(roomId)}/send/$type/${UUID.randomUUID()}", content).optString("event_id")

    /** 媒体图（下载并缓存）；失败为 null */
    fun fetchMedia(url: String): Bitmap? = Media.bitmap(url)

    fun uploadMedia(bytes: ByteArray, mime: String): String = Media.upload(bytes, mime, "img", "moment")

    fun send(roomId: String, text: String): String = sendEvent(roomId, "m.room.message", JSONObject().put("msgtype", "m.text").put("body", text))

    /** 群待办 rain.todo：done=true 发出「[完成]」项 */
    fun sendTodo(roomId: String, label: String, done: Boolean): String =
        sendEvent(roomId, "m.room.message", JSONObject().put("msgtype", "rain.todo").put("body", if (done) "[完成]$label" else label))

    /** 一项房间状态；服务器答没有（或无权看）时为空对象，连不上才抛出 */
    private fun stateOf(roomId: String, type: String): JSONObject =
        try { call("GET", "$MATRIX_V3/rooms/${enc(roomId)}/state/$type") } catch (_: RuntimeException) { JSONObject() }

    /**
     * With an empty key the state-key segment is omitted, which addresses the state with an empty
     * key.
     */
    private fun putState(roomId: String, type: String, content: JSONObject, key: String = "") =
        call("PUT", "$MATRIX_V3/rooms/${enc(roomId)}/state/$type" + (if (key.isEmpty()) "" else "/${enc(key)}"), content)

    /** 成功为 true；失败记下原因 */
    private fun ok(f: () -> Unit): Boolean = try { f(); true } catch (e: Exception) { noteError("group ${e.message}"); false }

    fun setRoomName(roomId: String, name: String) { putState(roomId, "m.room.name", JSONObject().put("name", name)) }

    fun setRoomTopic(roomId: String, topic: String) { putState(roomId, "m.room.topic", JSONObject().put("topic", topic)) }

    /**
     * A room without a topic gives "" because stateOf returns {}.
     */
    fun roomTopic(roomId: String): String = stateOf(roomId, "m.room.topic").optString("topic")

    /**
     * Costs two requests and throws when the create event cannot be read.
     */
    fun hasRoomName(roomId: String): Boolean = roomStateInfo(roomId).third.isNotBlank()

    /** 我的群昵称：自己的成员事件里的 displayname，空=用账号昵称 */
    fun setMyRoomNickname(roomId: String, nick: String): Boolean =
        ok { putState(roomId, "m.room.member", JSONObject().put("membership", "join").put("displayname", nick.ifBlank { displayName ?: "" }), userId ?: "") }

    /**
     * An empty object when the levels are absent or unreadable; repairPowerLevels then treats the
     * room as having nothing to fix.
     */
    fun powerLevels(roomId: String): JSONObject = stateOf(roomId, "m.room.power_levels")

    /**
     * Uses our explicit entry under users, else users_default, else 0: {users:{me:50}} gives 50,
     * {users_default:10} gives 10 and {} gives 0.
     */
    fun myPower(roomId: String): Int = powerLevels(roomId).let { it.optJSONObject("users")?.optInt(userId ?: "", it.optInt("users_default")) ?: it.optInt("users_default") }

    /**
     * Read-modify-write: other fields of the levels event are kept and only the listed users are
     * overwritten. If the read returned {}, the written event holds only users.
     */
    private fun setLevels(roomId: String, vararg users: Pair<String, Int>) = ok {
        val p = powerLevels(roomId); val u = p.optJSONObject("users") ?: JSONObject()
        users.forEach { u.put(it.first, it.second) }
        putState(roomId, "m.room.power_levels", p.put("users", u))
    }

    fun setUserPower(roomId: String, user: String, lv: Int): Boolean = setLevels(roomId, user to lv)

    /** 邀请所需等级：0 成员可邀请，50 仅群主/管理员 */
    fun inviteLevel(roomId: String): Int = powerLevels(roomId).optInt("invite", 0)

    /**
     * The same read-modify-write as setLevels, applied to the invite field.
     */
    fun setInviteLevel(roomId: String, lv: Int): Boolean = ok { putState(roomId, "m.room.power_levels", powerLevels(roomId).put("invite", lv)) }

    /** 群主记录（状态事件 rain.group.owner），没有时是建群者 */
    fun setGroupOwner(roomId: String, to: String): Boolean = ok { putState(roomId, "rain.group.owner", JSONObject().put("owner", to)) }

    /**
     * Falls back to the creator in the create event; each lookup is a separate request.
     */
    fun groupOwner(roomId: String): String = stateOf(roomId, "rain.group.owner").optString("owner").ifBlank { stateOf(roomId, "m.room.create").optString("creator") }

    fun iAmRoomCreator(roomId: String): Boolean = stateOf(roomId, "m.room.create").optString("creator") == userId

    /** 转让群主：先改群主记录，再把对方升到 100、自己降为普通成员 */
    fun transferOwner(roomId: String, to: String): Boolean = setGroupOwner(roomId, to) && setLevels(roomId, to to 100, (userId ?: "") to 0)

    fun kick(roomId: String, user: String) { call("POST", "$MATRIX_V3/rooms/${enc(roomId)}/kick", JSONObject().put("user_id", user)) }

    fun leave(roomId: String) { call("POST", "$MATRIX_V3/rooms/${enc(roomId)}/leave", JSONObject()) }

    /** 解散：移出其他成员（含已邀请未加入的）后自己退出 */
    fun dissolveRoom(roomId: String): Boolean = ok { (members(roomId).keys + invited(roomId)).filter { it != userId }.forEach { kick(roomId, it) }; leave(roomId) }

    /** 已邀请、尚未加入的用户 */
    fun invited(roomId: String): List<String> {
        // Lists the members with invite membership; each state_key is an invited user ID.
        val a = call("GET", "$MATRIX_V3/rooms/${enc(roomId)}/members?membership=invite").optJSONArray("chunk") ?: JSONArray()
        return List(a.length()) { a.getJSONObject(it).getString("state_key") }
    }

    /**
     * The JVM name avoids a clash with the setter generated for the displayName property, which
     * has the same signature. The name is kept both in memory and in prefs under "displayName".
     */
    @JvmName("saveDisplayName") fun setDisplayName(name: String) {
        displayName = name
        appCtx?.getSharedPreferences("rain", Context.MODE_PRIVATE)?.edit()?.putString("displayName", name)?.apply()
    }
    fun applyNickname(nickname: String) = setDisplayName(nickname)
    fun setAvatar(url: String) {
        // Without a logged-in user this returns before any request. The caches are cleared only
        // after the PUT succeeds, and the bump makes Avatar composables reload.
        call("PUT", "$MATRIX_V3/profile/${enc(userId ?: return)}/avatar_url", JSONObject().put("avatar_url", url))
        clearAvatarCache(); AvatarBus.bump()
    }
    suspend fun whoami() = fetchWhoAmI()
    suspend fun getDevices() = fetchDevices()
    suspend fun revokeDevice(body: JSONObject) = revokeDeviceRequest(body)
    suspend fun deleteAccount(myId: String, pwd: String) = deleteAccountRequest(myId, androidx.compose.runtime.mutableStateOf(pwd))

    suspend fun fetchEvents(roomId: String) = loadListenMessages(roomId)

    /** 撤回（Matrix redact）；服务器拒绝（别人的消息且权限不够）或失败时为 false */
    fun redact(roomId: String, eventId: String): Boolean = try {
        // A fresh UUID txn per attempt; success is judged by event_id being present in the reply.
        call("PUT", "$MATRIX_V3/rooms/${enc(roomId)}/redact/${enc(eventId)}/${UUID.randomUUID()}", JSONObject()).has("event_id")
    } catch (e: Exception) { noteError("redact ${e.message}"); false }

    private fun directPath() = "$MATRIX_V3/user/${enc(userId ?: "")}/account_data/m.direct"

    /** 账号数据 m.direct（用户 -> 房间数组）；没有或取不到时为空对象 */
    private fun directData(): JSONObject = try { call("GET", directPath()) } catch (_: Exception) { JSONObject() }

    /** 账号数据 m.direct：把 rid 记到 user 名下（add）或移出；没有这项账号数据时按空的算 */
    fun updateDirectAccountData(user: String, rid: String, add: Boolean) {
        // Rebuilds the user's array without rid and appends it when adding, so adding twice keeps
        // one copy at the end: ["!a","!b"] plus "!a" becomes ["!b","!a"]. The whole m.direct
        // object is written back, so other users' entries are kept.
        val j = directData()
        val old = j.optJSONArray(user) ?: JSONArray(); val a = JSONArray()
        for (i in 0 until old.length()) if (old.getString(i) != rid) a.put(old.getString(i))
        if (add) a.put(rid)
        call("PUT", directPath(), j.put(user, a))
    }

    /** 与 who 的私聊房间（同 createDirect：有就用，没有就建） */
    fun prepareRoom(who: String) { createDirect(who) }
    fun roomIdFor(who: String): String = createDirect(who)

    /** 群主（默认是建群者）在 power_levels 里丢了 100 时补回；改了才为 true */
    fun repairPowerLevels(roomId: String): Boolean {
        val owner = groupOwner(roomId); val p = powerLevels(roomId)
        // Skips when no owner is known, when the power levels are unreadable or empty, or when the
        // owner already has 100 or more; an owner missing from users counts as -1 and gets
        // repaired.
        if (owner.isBlank() || p.length() == 0 || (p.optJSONObject("users")?.optInt(owner, -1) ?: -1) >= 100) return false
        return setLevels(roomId, owner to 100)
    }

    /** 各用户最近活跃时刻（毫秒时间戳），取自 Matrix presence；查不到的不在表里 */
    fun presenceOf(ids: List<String>): Map<String, Long> = ids.mapNotNull { id ->
        try { call("GET", "$MATRIX_V3/presence/${enc(fullId(id))}/status").optLong("last_active_ago", -1).takeIf { it >= 0 }?.let { id to System.currentTimeMillis() - it } } catch (_: Exception) { null }
    }.toMap()
}
