package com.dalvanix.jialian

import java.io.File

// Stands in for Media (Media.2.kt, still in pending-files.txt) until issue 05 brings in media
// upload: only the members Outbox uses.
object Media {
    /** 单文件上传上限 */
    @Volatile var maxBytes: Long = 100L * 1024 * 1024

    fun uploadFile(file: File, mime: String, ttl: String = "chat"): String = TODO("05")

    class TooLargeException(val limit: Long) : RuntimeException("文件太大，上限 ${limit / 1024 / 1024} MB")
}
