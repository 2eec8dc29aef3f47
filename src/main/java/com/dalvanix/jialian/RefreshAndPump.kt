/*
 * Runs Media.refreshLimits first, then Outbox.pump, one after the other in the coroutine.
 */
package com.dalvanix.jialian

import android.content.Context

/** 刷新媒体上限后推送发件箱 */
suspend fun refreshAndPump(ctx: Context) {
    Media.refreshLimits(); Outbox.pump(ctx)
}
