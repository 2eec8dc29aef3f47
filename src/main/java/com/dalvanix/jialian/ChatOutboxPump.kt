package com.dalvanix.jialian

import android.content.Context

/** 把发件队列推送一遍。 */
suspend fun chatOutboxPump(ctx: Context) = Outbox.pump(ctx)
