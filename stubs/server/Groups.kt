// Stand-in server (stubs/server): group rights as a homeserver enforces them from m.room.power_levels
// (users, users_default, invite, kick, events, state_default), and kicking a member.
package com.dalvanix.jialian.server

import org.json.JSONObject

private const val M = "/_matrix/client/v3"

private fun forbid(): Nothing = throw ApiError(403, "M_FORBIDDEN", "Your power level is too low")
private fun pl(room: Room) = room.state["m.room.power_levels|"]?.content ?: JSONObject()
private fun level(room: Room, u: String, p: JSONObject = pl(room)) = p.optJSONObject("users")?.optInt(u, p.optInt("users_default")) ?: p.optInt("users_default")

/** refuses u unless its level reaches the power_levels entry `what` (dflt when absent) */
fun need(room: Room, u: String, what: String, dflt: Int) { if (level(room, u) < pl(room).optInt(what, dflt)) forbid() }

/** a state event from u: its own member event (nickname) freely, others at the event's level; a
 *  power_levels change may touch only users below u (or u itself) and raise nobody above u */
fun checkState(room: Room, u: String, type: String, key: String, content: JSONObject) {
    if (type == "m.room.member") { if (key != u || content.optString("membership") != "join") forbid(); return }
    val p = pl(room); val mine = level(room, u)
    if (mine < (p.optJSONObject("events")?.takeIf { it.has(type) }?.optInt(type) ?: p.optInt("state_default", 50))) forbid()
    if (type != "m.room.power_levels") return
    val ids = listOfNotNull(p.optJSONObject("users"), content.optJSONObject("users")).flatMap { it.keys().asSequence().toList() }.toSet()
    for (id in ids) {
        val old = level(room, id, p); val new = level(room, id, content)
        if (old != new && ((id != u && old >= mine) || new > mine)) forbid()
    }
}

fun groupRoutes(s: StubServer) {
    val d = s.data
    s.route("POST", "$M/rooms/{}/kick") { r ->
        val room = d.room(r.params[0]); val me = d.userId(r.me().id); val who = r.body.getString("user_id")
        synchronized(d.lock) {
            if (room.membership(me) != "join" || room.membership(who) !in setOf("join", "invite")) throw ApiError(403, "M_FORBIDDEN", "Not a member of this room")
            need(room, me, "kick", 50)
            if (level(room, who) >= level(room, me)) forbid()
            d.addEvent(room, "m.room.member", me, JSONObject().put("membership", "leave"), who)
        }
        JSONObject()
    }
}
