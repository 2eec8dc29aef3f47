/*
 * Ties the background sync service to the screen moving between foreground and background, using
 * the application context and login token kept on Api.
 */
package com.dalvanix.jialian

/** 个人号信道：随界面前后台切换，前台时同步循环保持长连接。 */
object RainBridge {
    /** 回前台：已登录则确保同步服务在跑，并打断长轮询立即补一次同步 */
    fun resumeForeground() {
        // Before Api.appCtx is set, resuming does nothing at all.
        val ctx = Api.appCtx ?: return
        if (Api.token != null) KeepAlive.startSync(ctx)
        SyncService.notifyLocalChange()
    }

    /** 退到后台：安排保活闹钟，服务被系统杀掉后由 ReviveReceiver 拉起 */
    fun pauseForBackground() { Api.appCtx?.let { KeepAlive.scheduleRevive(it) } }

    /** 界面销毁：信道只剩后台服务，同样安排保活 */
    fun detach() = pauseForBackground()
}
