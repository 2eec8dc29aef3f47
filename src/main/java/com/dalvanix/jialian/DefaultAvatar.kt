/*
 * Loads the bundled avatar on the first call and caches the result, a null from a failure
 * included, so later calls never retry.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

/**
 * 系统默认头像（assets/default_avatar.jpg），只尝试加载一次，失败时返回 null。
 */
object DefaultAvatar {
    private var bmp: Bitmap? = null
    private var tried = false
    fun get(ctx: Context): Bitmap? {
        if (tried) return bmp
        tried = true
        bmp = try { ctx.assets.open("default_avatar.jpg").use { BitmapFactory.decodeStream(it) } }
        catch (e: Exception) { Log.w("rainavatar", "default load fail $e"); null }
        return bmp
    }
}
