package com.dalvanix.jialian

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import java.util.concurrent.ConcurrentHashMap

/** 曲目封面缓存（按 uri）：第一次问到时在后台读系统缩略图，读到后 get 才返回图 */
object MusicArtCache {
    private val art = ConcurrentHashMap<String, Bitmap>()
    private val asked = ConcurrentHashMap.newKeySet<String>()

    fun get(uri: String): Bitmap? {
        val ctx = Api.appCtx
        if (ctx != null && asked.add(uri)) Thread {
            try { art[uri] = ctx.contentResolver.loadThumbnail(Uri.parse(uri), Size(120, 120), null) } catch (_: Exception) {}
        }.start()
        return art[uri]
    }
}
