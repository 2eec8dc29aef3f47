// Stand-in server (stubs/server): places and people nearby. /poi/search and /poi/regeo answer from the POI table in
// pois.tsv (keyword match, nearest first); /location/push keeps each user's last position, /nearby/list lists the
// others by distance (minus blocks and those who turned location off); hellos between strangers and their replies.
package com.dalvanix.jialian.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Metres between two points (haversine). */
fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math::toRadians
    val h = sin(r(lat2 - lat1) / 2).pow(2) + cos(r(lat1)) * cos(r(lat2)) * sin(r(lng2 - lng1) / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(h))
}

private class Hello(val from: String, val to: String, val text: String, val ts: Long, var reply: String = "")

fun nearbyRoutes(s: StubServer) {
    val d = s.data
    val pois = File("stubs/server/pois.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("\t") }
    val where = HashMap<String, Pair<Double, Double>>()
    val blocks = HashMap<String, MutableSet<String>>()
    val hellos = mutableListOf<Hello>()
    fun ok() = JSONObject().put("ok", true)
    fun blocked(a: String, b: String) = b in blocks[a].orEmpty() || a in blocks[b].orEmpty()
    fun nick(id: String) = d.accounts[id]?.displayName ?: id
    fun post(path: String, h: (Req, String) -> JSONObject) = s.route("POST", path) { r -> val me = r.me().id; synchronized(d.lock) { h(r, me) } }
    fun poi(p: List<String>, lat: Double?, lng: Double?) = JSONObject().put("id", p[0]).put("name", p[1]).put("address", p[2])
        .put("lat", p[3].toDouble()).put("lng", p[4].toDouble())
        .put("distance", if (lat == null || lng == null) 0 else metres(lat, lng, p[3].toDouble(), p[4].toDouble()).toInt())

    s.route("GET", "/poi/search") { r ->
        val kw = r.query["keyword"].orEmpty().trim()
        val lat = r.query["lat"]?.toDoubleOrNull(); val lng = r.query["lng"]?.toDoubleOrNull()
        val size = r.query["size"]?.toIntOrNull() ?: 20; val page = r.query["page"]?.toIntOrNull() ?: 1
        val hits = pois.filter { kw.isNotEmpty() && (kw in it[1] || kw in it[2]) }.map { poi(it, lat, lng) }.sortedBy { it.getInt("distance") }
        JSONObject().put("pois", JSONArray(hits.drop((page - 1) * size).take(size)))
    }
    s.route("GET", "/poi/regeo") { r ->
        val lat = r.query["lat"]!!.toDouble(); val lng = r.query["lng"]!!.toDouble()
        val p = pois.minBy { metres(lat, lng, it[3].toDouble(), it[4].toDouble()) }
        JSONObject().put("name", p[1]).put("address", p[2])
    }
    post("/location/push") { r, me -> where[me] = r.body.getDouble("lat") to r.body.getDouble("lng"); ok() }
    post("/location/off") { _, me -> where.remove(me); ok() }
    post("/nearby/list") { _, me ->
        val (lat, lng) = where[me] ?: throw ApiError(400, "M_INVALID_PARAM", "请先开启定位")
        JSONObject().put("items", JSONArray(where.filterKeys { it != me && !blocked(me, it) }
            .map { (u, p) -> JSONObject().put("user", u).put("nick", nick(u)).put("distance", metres(lat, lng, p.first, p.second).toInt()) }
            .sortedBy { it.getInt("distance") }))
    }
    post("/nearby/block") { r, me -> blocks.getOrPut(me) { HashSet() } += r.body.getString("to"); ok() }
    post("/hello/send") { r, me ->
        val to = r.body.getString("to")
        if (to !in d.accounts || to == me) throw ApiError(404, "M_NOT_FOUND", "该用户不存在")
        if (blocked(me, to)) throw ApiError(403, "M_FORBIDDEN", "对方已屏蔽你")
        hellos += Hello(me, to, r.body.getString("text"), System.currentTimeMillis()); ok()
    }
    post("/hello/reply") { r, me ->
        val h = hellos.lastOrNull { it.from == r.body.getString("to") && it.to == me } ?: throw ApiError(404, "M_NOT_FOUND", "没有这条招呼")
        h.reply = r.body.getString("text"); ok()
    }
    post("/hello/list") { _, me ->
        JSONObject().put("items", JSONArray(hellos.filter { (it.to == me || it.from == me) && !blocked(it.from, it.to) }.reversed().map {
            val dir = if (it.to == me) "in" else "out"
            val other = if (dir == "in") it.from else it.to
            JSONObject().put("dir", dir).put("user", other).put("nick", nick(other)).put("text", it.text).put("reply", it.reply)
                .put("status", if (it.reply.isEmpty()) "pending" else "replied").put("ts", it.ts)
        }))
    }
}
