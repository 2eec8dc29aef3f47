/*
 * Queues a failed message to be sent again. Messages not marked failed are ignored.
 */
package com.dalvanix.jialian

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RetryFailedMessage(
    private val msg: OutMsg,
    private val ctx: Context,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        if (!msg.failed) return
        Outbox.retry(ctx, msg.id)
        // The pump runs in the caller's scope, so invoke returns before sending finishes.
        scope.launch { Outbox.pump(ctx) }
    }
}
