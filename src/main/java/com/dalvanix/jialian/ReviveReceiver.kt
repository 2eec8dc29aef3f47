/*
 * Starts KeepAlive sync from a broadcast, using a token stored in the private "rain" preferences
 * as the sign of a login.
 */
package com.dalvanix.jialian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

// 收到 REVIVE 广播时，若已登录则重新启动同步
class ReviveReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action != "com.dalvanix.jialian.REVIVE") return
        val token = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
            .getString("token", null)
        // A missing or blank token means no stored login, so nothing is started.
        if (token.isNullOrBlank()) return
        Log.w("rainkeep", "revive fire")
        KeepAlive.startSync(ctx)
    }
}
