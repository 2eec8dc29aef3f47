// Stand-in server (stubs/server): recalling a message (Matrix redaction). The sender may redact its own
// event, anyone else needs the room's "redact" power level (50 when unset); the event keeps its place,
// loses its content and carries unsigned.redacted_because, and an m.room.redaction event wakes /sync.
package com.dalvanix.jialian.server

import org.json.JSONObject

private const val M = "/_matrix/client/v3"

fun redactRoutes(s: StubServer) {
    val d = s.data
    s.route("PUT", "$M/rooms/{}/redact/{}/{}") { r ->
        val room = d.room(r.params[0]); val me = d.userId(r.me().id)
        synchronized(d.lock) {
            if (room.membership(me) != "join") throw ApiError(403, "M_FORBIDDEN", "You are not in this room")
            val e = room.events.firstOrNull { it.id == r.params[1] } ?: throw ApiError(404, "M_NOT_FOUND", "Unknown event")
            if (e.sender != me) need(room, me, "redact", 50)
            val red = d.addEvent(room, "m.room.redaction", me, JSONObject().put("redacts", e.id))
            e.content.keys().asSequence().toList().forEach { e.content.remove(it) }
            e.unsigned = JSONObject().put("redacted_because", red.json())
            JSONObject().put("event_id", red.id)
        }
    }
}
