// Stand-in server (stubs/server): the in-memory data all handlers share.
package com.dalvanix.jialian.server

import org.json.JSONObject

class Account(val id: String, var password: String, var question: String, var answer: String, val phone: String, var displayName: String) {
    /** access token -> device id */
    val devices = LinkedHashMap<String, String>()
    /** device id -> the display name given at login; access token -> when it was last used */
    val deviceNames = HashMap<String, String>()
    val lastSeen = HashMap<String, Long>()
}

/** One room event; pos orders all events of the server (the /sync tokens). */
class Event(val pos: Long, val id: String, val room: String, val type: String, val sender: String,
            val content: JSONObject, val stateKey: String?, val ts: Long) {
    /** set when the event is redacted (Redact.kt) */
    var unsigned: JSONObject? = null
    fun json(): JSONObject = JSONObject().put("event_id", id).put("room_id", room).put("type", type)
        .put("sender", sender).put("content", content).put("origin_server_ts", ts)
        .apply { if (stateKey != null) put("state_key", stateKey); unsigned?.let { put("unsigned", it) } }
}

class Room(val id: String) {
    val events = mutableListOf<Event>()
    /** current state: "type|state_key" -> event */
    val state = LinkedHashMap<String, Event>()
    fun membership(user: String): String = state["m.room.member|$user"]?.content?.optString("membership") ?: ""
    fun members(m: String = "join") = state.values.filter { it.type == "m.room.member" && it.content.optString("membership") == m }.map { it.stateKey!! }
}

/** All state; every access holds the lock, and writers notifyAll so that long polls wake. */
class Data(val serverName: String) {
    val lock = Object()
    val accounts = LinkedHashMap<String, Account>()
    val rooms = LinkedHashMap<String, Room>()
    val txns = HashMap<String, String>()
    var pos = 0L
    private var seq = 0
    // ── profile fields and privacy switches by account id, feedback, the profile epoch, the served release
    val profiles = HashMap<String, JSONObject>()
    val privacy = HashMap<String, JSONObject>()
    val feedback = mutableListOf<JSONObject>()
    var profileEpoch = 0
    /** the release published with POST /update/publish (none until then) and its apk */
    var release: JSONObject? = null
    var apk = ByteArray(0)

    fun userId(local: String) = "@$local:$serverName"
    fun local(userId: String) = userId.removePrefix("@").substringBefore(":")
    fun nextId(prefix: String) = synchronized(lock) { "$prefix${++seq}" }
    fun byToken(t: String) = synchronized(lock) { accounts.values.firstOrNull { t in it.devices }?.also { it.lastSeen[t] = System.currentTimeMillis() } }

    /** An account by its id or its phone number. */
    fun find(name: String): Account? = synchronized(lock) {
        accounts[local(name)] ?: accounts.values.firstOrNull { name.isNotBlank() && it.phone == name }
    }

    fun room(id: String) = synchronized(lock) { rooms[id] } ?: throw ApiError(404, "M_NOT_FOUND", "Unknown room")

    /** event ids differ between server runs too, as a homeserver's never repeat */
    private val run = java.util.UUID.randomUUID().toString().take(8)
    fun addEvent(room: Room, type: String, sender: String, content: JSONObject, stateKey: String? = null): Event =
        synchronized(lock) {
            val e = Event(++pos, "\$e${pos}_$run:$serverName", room.id, type, sender, content, stateKey, System.currentTimeMillis())
            room.events += e
            if (stateKey != null) room.state["$type|$stateKey"] = e
            lock.notifyAll()
            e
        }
}
