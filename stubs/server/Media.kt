// Stand-in server (stubs/server): media store for the app's uploads: raw bytes kept in memory, size limit
// and video switch served at /media/limits, a storage quota (507 when full), downloads need a token.
package com.dalvanix.jialian.server

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class MediaStore {
    class Item(val mime: String, val bytes: ByteArray, val ttl: String)
    val items = ConcurrentHashMap<String, Item>()
    @Volatile var maxBytes = 100L * 1024 * 1024
    @Volatile var allowVideo = true
    @Volatile var quota = 1L shl 30
}

fun mediaRoutes(s: StubServer) {
    val m = s.media
    s.route("GET", "/media/limits") { JSONObject().put("max_bytes", m.maxBytes).put("allow_video", m.allowVideo) }
    s.route("POST", "/media/upload") { r -> JSONObject().put("url", "/media/file/${store(s, r)}") }
    s.route("POST", "/_matrix/media/v3/upload") { r -> JSONObject().put("content_uri", "mxc://${s.data.serverName}/${store(s, r)}") }
    s.route("GET", "/media/file/{}") { r -> serve(m, r, r.params[0]) }
    s.route("GET", "/_matrix/client/v1/media/download/{}/{}") { r -> serve(m, r, r.params[1]) }
}

/** Keeps one upload (the raw body) within the size limit and the quota; returns its id. */
internal fun store(s: StubServer, r: Req): String {
        val m = s.media
        r.me()
        if (r.raw.isEmpty()) throw ApiError(400, "M_BAD_JSON", "empty upload")
        if (r.raw.size > m.maxBytes) throw ApiError(413, "M_TOO_LARGE", "文件太大")
        if (m.items.values.sumOf { it.bytes.size.toLong() } + r.raw.size > m.quota) throw ApiError(507, "M_LIMIT_EXCEEDED", "服务器空间不足")
        val id = s.data.nextId("m")
        m.items[id] = MediaStore.Item(r.ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream", r.raw, r.query["ttl"] ?: "chat")
        return id
}

private fun serve(m: MediaStore, r: Req, id: String): JSONObject {
        r.me()
        val it = m.items[id] ?: throw ApiError(404, "M_NOT_FOUND", "Unknown media")
        r.reply = it.mime to it.bytes
        return JSONObject()
}
