// Stand-in server (stubs/server): publishing a release, /update.json naming it and its apk (served with Range).
package com.dalvanix.jialian.server

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(status, body.size.toLong())
    ex.responseBody.use { it.write(body) }
}

fun updateRoutes(s: StubServer) {
    val d = s.data
    // README: {versionCode, versionName, notes, apk: the apk's bytes in base64}; it replaces the release offered before
    s.route("POST", "/update/publish") { r ->
        val b = r.body; val apk = Base64.getDecoder().decode(b.getString("apk"))
        synchronized(d.lock) {
            d.apk = apk
            d.release = JSONObject().put("versionCode", b.getInt("versionCode")).put("versionName", b.getString("versionName")).put("apk", "/rain.apk")
                .put("notes", b.optString("notes")).put("size", apk.size).put("sha256", sha256(apk))
        }
        JSONObject().put("ok", true)
    }
    // the published release; {} (no version) until one is published
    s.route("GET", "/update.json") { synchronized(d.lock) { JSONObject(d.release?.toString() ?: "{}") } }
    s.http.createContext("/rain.apk") { ex ->
        val apk = synchronized(d.lock) { d.apk }
        if (apk.isEmpty()) return@createContext send(ex, 404, "no release".toByteArray(), "text/plain")
        val m = Regex("bytes=(\\d+)-(\\d+)").find(ex.requestHeaders.getFirst("Range") ?: "")
        if (m == null) send(ex, 200, apk, "application/vnd.android.package-archive") else {
            val a = m.groupValues[1].toInt(); val b = minOf(m.groupValues[2].toInt(), apk.size - 1)
            ex.responseHeaders.add("Content-Range", "bytes $a-$b/${apk.size}")
            send(ex, 206, apk.copyOfRange(a, b + 1), "application/vnd.android.package-archive")
        }
    }
}
