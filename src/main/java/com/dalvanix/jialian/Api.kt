package com.dalvanix.jialian

import android.content.Context

/** 服务器接口：Matrix 客户端 API 与应用自有 API（阻塞调用，失败抛出服务器的错误文本）。 */
object Api {
    /** 服务器地址：登录页填写，存于 prefs "base" */
    @Volatile var base = "https://203.0.113.10"
    @Volatile var token: String? = null
    @Volatile var userId: String? = null
    @Volatile var displayName: String? = null
    @Volatile var appCtx: Context? = null

    fun loginSmart(user: String, pass: String, base: String): Boolean = TODO("02")

    fun accountCall(path: String, body: org.json.JSONObject): org.json.JSONObject = TODO("02")

    fun logout(): Unit = TODO("02")
}
