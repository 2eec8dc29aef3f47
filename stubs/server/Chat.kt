// Stand-in server (stubs/server): what chats need beyond Rooms.kt: account data (m.direct), read
// receipts and the app's /reads, leaving (declining an invite).
package com.dalvanix.jialian.server

import org.json.JSONObject

private const val M = "/_matrix/client/v3"

fun chatRoutes(s: StubServer) {
    val d = s.data
    val accountData = HashMap<String, JSONObject>()           // "user|type" -> content
    val reads = HashMap<String, HashMap<String, Long>>()       // room -> user -> ts of the read event
    fun joined(r: Req, rid: String): Room {
        val room = d.room(rid)
        if (room.membership(d.userId(r.me().id)) != "join") throw ApiError(403, "M_FORBIDDEN", "You are not in this room")
        return room
    }
    // The user in the path is ignored and the data is stored under the caller, whereas a
    // homeserver refuses another user's id.
    s.route("PUT", "$M/user/{}/account_data/{}") { r -> synchronized(d.lock) { accountData["${d.userId(r.me().id)}|${r.params[1]}"] = r.body }; JSONObject() }
    s.route("GET", "$M/user/{}/account_data/{}") { r ->
        synchronized(d.lock) { accountData["${d.userId(r.me().id)}|${r.params[1]}"] } ?: throw ApiError(404, "M_NOT_FOUND", "Account data not found")
    }
    // Any receipt type in the path is accepted, unlike a homeserver, which rejects unknown types.
    s.route("POST", "$M/rooms/{}/receipt/{}/{}") { r ->
        val room = joined(r, r.params[0])
        synchronized(d.lock) {
            val e = room.events.firstOrNull { it.id == r.params[2] } ?: throw ApiError(404, "M_NOT_FOUND", "Unknown event")
            val m = reads.getOrPut(room.id) { HashMap() }
            m[d.userId(r.me().id)] = maxOf(m[d.userId(r.me().id)] ?: 0L, e.ts)
        }
        JSONObject()
    }
    s.route("POST", "/reads") { r ->
        val room = joined(r, r.body.getString("room_id"))
        JSONObject().put("reads", JSONObject(synchronized(d.lock) { reads[room.id]?.toMap() ?: emptyMap<String, Long>() }))
    }
    s.route("POST", "$M/rooms/{}/leave") { r ->
        val room = d.room(r.params[0]); val me = d.userId(r.me().id)
        if (room.membership(me) !in setOf("invite", "join")) throw ApiError(403, "M_FORBIDDEN", "You are not in this room")
        d.addEvent(room, "m.room.member", me, JSONObject().put("membership", "leave"), me); JSONObject()
    }
}
