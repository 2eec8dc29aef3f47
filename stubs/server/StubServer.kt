// Stand-in server for Jialian (stubs/server): a plain JDK HttpServer with org.json, data in memory.
// It serves the Matrix client-server endpoints and the app's own API the app calls; each area's
// handlers live in their own file and register their routes here.
package com.dalvanix.jialian.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** A failed request: HTTP status, Matrix errcode and the error text the app shows. */
class ApiError(val status: Int, val errcode: String, msg: String) : RuntimeException(msg)

/** One request: path parameters from the route, query, JSON body, and the caller when a token came. */
class Req(val ex: HttpExchange, val params: List<String>, val query: Map<String, String>, val body: JSONObject, val user: Account?,
          val raw: ByteArray = ByteArray(0)) {
    /** set by a handler that answers with bytes (mime, bytes) instead of JSON */
    var reply: Pair<String, ByteArray>? = null
    fun me(): Account = user ?: throw ApiError(401, "M_MISSING_TOKEN", "Missing access token")
    val token: String? get() = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
}

class StubServer(port: Int = 0, val serverName: String = "localhost") {
    val data = Data(serverName)
    val signup = Signup()
    val media = MediaStore()
    internal val friends = FriendState()
    private val routes = mutableListOf<Triple<String, Regex, (Req) -> JSONObject>>()
    internal val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** path patterns use {} for one path segment */
    fun route(method: String, pattern: String, h: (Req) -> JSONObject) {
        routes += Triple(method, Regex(pattern.replace("{}", "([^/]+)")), h)
    }

    init {
        accountRoutes(this)
        roomRoutes(this)
        friendRoutes(this)
        chatRoutes(this)
        mediaRoutes(this)
        groupRoutes(this)
        profileRoutes(this)
        updateRoutes(this)
        momentRoutes(this)
        nearbyRoutes(this)
        redactRoutes(this)
        shortVideoRoutes(this)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/") { ex -> handle(ex) }
    }

    fun start(): StubServer { http.start(); return this }
    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        var status = 200
        var req: Req? = null
        val out: JSONObject = try {
            val path = ex.requestURI.rawPath
            val hit = routes.firstNotNullOfOrNull { (m, re, h) ->
                if (m != ex.requestMethod) null else re.matchEntire(path)?.let { h to it.groupValues.drop(1) }
            } ?: throw ApiError(404, "M_UNRECOGNIZED", "Unrecognized request")
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val raw = ex.requestBody.readBytes()
            val text = if (path.endsWith("/upload")) "" else String(raw)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = token?.let { data.byToken(it) }
            if (token != null && user == null) throw ApiError(401, "M_UNKNOWN_TOKEN", "Invalid access token")
            val params = hit.second.map { URLDecoder.decode(it, "UTF-8") }
            hit.first(Req(ex, params, query, body, user, raw).also { req = it })
        } catch (e: ApiError) {
            status = e.status; JSONObject().put("errcode", e.errcode).put("error", e.message)
        } catch (e: Exception) {
            status = 400; JSONObject().put("errcode", "M_BAD_JSON").put("error", e.toString())
        }
        val bytes = req?.reply?.second ?: out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", req?.reply?.first ?: "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** README: mvn -q test-compile exec:java -Dexec.mainClass=com.dalvanix.jialian.server.StubServerKt -Dexec.args=8008 */
fun main(args: Array<String>) {
    val s = StubServer(args.firstOrNull()?.toInt() ?: 8008).start()
    println("stand-in server on ${s.url}")
    Thread.currentThread().join()
}
