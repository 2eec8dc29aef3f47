package com.dalvanix.jialian

/** 个人号信道：随界面前后台切换，前台时同步循环保持长连接。 */
object RainBridge {
    @Volatile var foreground = false

    fun resumeForeground() { foreground = true }

    fun pauseForBackground() { foreground = false }

    fun detach() { foreground = false }
}
