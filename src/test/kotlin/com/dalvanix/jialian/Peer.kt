package com.dalvanix.jialian

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** One HTTP call to the stand-in server as any client makes it; a non-2xx answer throws "status error". */
fun http(base: String, method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
    val c = URL(base + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
    val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    if (c.responseCode >= 400) throw RuntimeException("${c.responseCode} $text")
    return JSONObject(text)
}

/** A second user acting through the server's HTTP API: registered and logged in on creation. */
class Peer(private val base: String, val id: String, pw: String = "secret1", answer: String = "蓝色") {
    private val token: String
    init {
        http(base, "POST", "/register", JSONObject().put("username", id).put("password", pw)
            .put("question", "最喜欢的颜色").put("answer", answer))
        token = http(base, "POST", "/_matrix/client/v3/login", JSONObject()
            .put("identifier", JSONObject().put("user", id)).put("password", pw)).getString("access_token")
    }
    fun call(method: String, path: String, body: JSONObject? = JSONObject()) = http(base, method, path, body, token)
}
