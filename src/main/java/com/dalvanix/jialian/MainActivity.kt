package com.dalvanix.jialian

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** 启动页：恢复登录态，显示 OnCreateContent（未登录=登录页，已登录=首页）。 */
class MainActivity : ComponentActivity() {
    companion object {
        /** 前台可见（onStart..onStop），后台同步据此决定是否弹通知 */
        @Volatile var appVisible = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("rain", Context.MODE_PRIVATE)
        Api.appCtx = applicationContext
        prefs.getString("base", null)?.let { Api.base = it }
        Api.token = prefs.getString("token", null)
        Api.userId = prefs.getString("userId", null)
        Api.displayName = prefs.getString("displayName", null)
        setContent { OnCreateContent(prefs, this)() }
    }

    override fun onStart() { super.onStart(); appVisible = true }

    override fun onStop() { appVisible = false; super.onStop() }
}
