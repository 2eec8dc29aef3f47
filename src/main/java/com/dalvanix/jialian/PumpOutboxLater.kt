/*
 * Wraps a single suspending Outbox.pump call for the stored context.
 */
package com.dalvanix.jialian

import android.content.Context

class PumpOutboxLater(
    private val ctx: Context
) {
    suspend fun run() { Outbox.pump(ctx) }
}
