package com.dalvanix.jialian

import android.content.Context
import android.net.ConnectivityManager

/** 网络状态：当前是否有连上的网络 */
object Net {
    @Suppress("DEPRECATION")
    fun online(ctx: Context): Boolean = ctx.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}
