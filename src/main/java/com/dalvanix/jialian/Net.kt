package com.dalvanix.jialian

import android.content.Context
import android.net.ConnectivityManager

/** 网络状态：当前是否有连上的网络 */
object Net {
    @Suppress("DEPRECATION")
    fun online(c: Context): Boolean = c.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}
