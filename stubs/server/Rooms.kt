// Stand-in server (stubs/server): rooms, events, state and /sync (Matrix client-server API).
package com.dalvanix.jialian.server

import org.json.JSONArray
import org.json.JSONObject

private const val M = "/_matrix/client/v3"

fun roomRoutes(s: StubServer) {
    val d = s.data
    fun joined(r: Req, rid: String): Room {
        val room = d.room(rid)
        if (room.membership(d.userId(r.me().id)) != "join") throw ApiError(403, "M_FORBIDDEN", "You are not in this room")
        return room
    }
    fun member(room: Room, sender: String, who: String, m: String) =
        d.addEvent(room, "m.room.member", sender, JSONObject().put("membership", m)
            .put("displayname", d.find(who)?.displayName ?: d.local(who)), who)

    s.route("POST", "$M/createRoom") { r ->
        val me = d.userId(r.me().id)
        val room = Room(d.nextId("!r") + ":" + d.serverName)
        synchronized(d.lock) {
            d.rooms[room.id] = room
            d.addEvent(room, "m.room.create", me, JSONObject().put("creator", me).put("is_direct", r.body.optBoolean("is_direct")), "")
            member(room, me, me, "join")
            d.addEvent(room, "m.room.power_levels", me, JSONObject().put("users", JSONObject().put(me, 100)), "")
            r.body.optString("name").takeIf { it.isNotBlank() }?.let { d.addEvent(room, "m.room.name", me, JSONObject().put("name", it), "") }
            val inv = r.body.optJSONArray("invite") ?: JSONArray()
            for (i in 0 until inv.length()) member(room, me, inv.getString(i), "invite")
        }
        JSONObject().put("room_id", room.id)
    }
    s.route("POST", "$M/rooms/{}/invite") { r ->
        val room = joined(r, r.params[0])
        need(room, d.userId(r.me().id), "invite", 0)
        member(room, d.userId(r.me().id), r.body.getString("user_id"), "invite"); JSONObject()
    }
    val join = { r: Req ->
        val room = d.room(r.params[0]); val me = d.userId(r.me().id)
        if (room.membership(me) !in setOf("invite", "join")) throw ApiError(403, "M_FORBIDDEN", "You are not invited to this room")
        member(room, me, me, "join"); JSONObject().put("room_id", room.id)
    }
    s.route("POST", "$M/join/{}", join)
    s.route("POST", "$M/rooms/{}/join", join)
    s.route("PUT", "$M/rooms/{}/send/{}/{}") { r ->
        val room = joined(r, r.params[0])
        val key = "${r.token}|${r.params[2]}"
        val id = synchronized(d.lock) { d.txns.getOrPut(key) { d.addEvent(room, r.params[1], d.userId(r.me().id), r.body).id } }
        JSONObject().put("event_id", id)
    }
    s.route("GET", "$M/rooms/{}/state/{}") { r -> state(d, joined(r, r.params[0]), r.params[1], "") }
    s.route("GET", "$M/rooms/{}/state/{}/{}") { r -> state(d, joined(r, r.params[0]), r.params[1], r.params[2]) }
    val putState = { r: Req ->
        val room = joined(r, r.params[0])
        checkState(room, d.userId(r.me().id), r.params[1], r.params.getOrElse(2) { "" }, r.body)
        JSONObject().put("event_id", d.addEvent(room, r.params[1], d.userId(r.me().id), r.body, r.params.getOrElse(2) { "" }).id)
    }
    s.route("PUT", "$M/rooms/{}/state/{}", putState)
    s.route("PUT", "$M/rooms/{}/state/{}/{}", putState)
    s.route("GET", "$M/joined_rooms") { r ->
        val me = d.userId(r.me().id)
        JSONObject().put("joined_rooms", JSONArray(synchronized(d.lock) { d.rooms.values.filter { it.membership(me) == "join" }.map { it.id } }))
    }
    s.route("GET", "$M/rooms/{}/joined_members") { r ->
        val room = joined(r, r.params[0]); val out = JSONObject()
        // Each member gets only display_name here, while the Matrix joined_members answer also
        // carries avatar_url.
        synchronized(d.lock) { room.members().forEach { out.put(it, JSONObject().put("display_name", room.state["m.room.member|$it"]!!.content.optString("displayname"))) } }
        JSONObject().put("joined", out)
    }
    // the room's member events, those of one membership when asked (?membership=invite)
    s.route("GET", "$M/rooms/{}/members") { r ->
        val room = joined(r, r.params[0]); val m = r.query["membership"]
        JSONObject().put("chunk", JSONArray(synchronized(d.lock) { room.state.values.filter { it.type == "m.room.member" && (m == null || it.content.optString("membership") == m) }.map { it.json() } }))
    }
    // newest first from `from` (a "p<pos>" token) backwards; end is the token for the next older page
    s.route("GET", "$M/rooms/{}/messages") { r ->
        val room = joined(r, r.params[0])
        // The dir parameter is never read, so pages always run backwards from the from token,
        // whereas the Matrix API requires dir and pages forwards when it is f.
        val before = r.query["from"]?.removePrefix("p")?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = r.query["limit"]?.toIntOrNull() ?: 10
        val page = synchronized(d.lock) { room.events.filter { it.pos < before }.takeLast(limit).reversed() }
        JSONObject().put("chunk", JSONArray(page.map { it.json() })).put("start", "p$before")
            .apply { if (page.isNotEmpty()) put("end", "p${page.last().pos}") }
    }
    s.route("GET", "$M/sync") { r ->
        val me = d.userId(r.me().id)
        val since = r.query["since"]?.removePrefix("s")?.toLongOrNull() ?: -1L
        val deadline = System.currentTimeMillis() + (r.query["timeout"]?.toLongOrNull() ?: 0L)
        synchronized(d.lock) {
            var res = sync(d, me, since)
            while (since >= 0 && !res.second && deadline > System.currentTimeMillis()) {
                d.lock.wait(maxOf(1L, deadline - System.currentTimeMillis())); res = sync(d, me, since)
            }
            res.first
        }
    }
}

private fun state(d: Data, room: Room, type: String, key: String): JSONObject =
    synchronized(d.lock) { room.state["$type|$key"]?.content } ?: throw ApiError(404, "M_NOT_FOUND", "Event not found")

/** the sync answer for user me after position since (-1: initial), and whether it holds anything */
private fun sync(d: Data, me: String, since: Long): Pair<JSONObject, Boolean> {
    val join = JSONObject(); val invite = JSONObject(); val leave = JSONObject()
    for (room in d.rooms.values) {
        val mine = room.state["m.room.member|$me"] ?: continue
        val m = mine.content.optString("membership")
        // a room joined after since comes with its whole timeline
        val from = if (mine.pos > since && m == "join") -1 else since
        val evs = JSONArray(room.events.filter { it.pos > from && (m == "join" || it.pos <= mine.pos) }.map { it.json() })
        when {
            // Every event after since goes into the timeline, with no state section, and limited
            // is always false, whereas a Matrix homeserver caps each room's timeline and sets
            // limited when it leaves events out.
            m == "join" && evs.length() > 0 -> join.put(room.id, JSONObject().put("timeline", JSONObject().put("events", evs).put("limited", false)))
            m == "invite" && mine.pos > since -> invite.put(room.id, JSONObject().put("invite_state",
                JSONObject().put("events", JSONArray(room.state.values.map { it.json() }))))
            m == "leave" && mine.pos > since -> leave.put(room.id, JSONObject().put("timeline", JSONObject().put("events", evs)))
        }
    }
    val rooms = JSONObject().put("join", join).put("invite", invite).put("leave", leave)
    return JSONObject().put("next_batch", "s${d.pos}").put("rooms", rooms) to (join.length() + invite.length() + leave.length() > 0)
}
