/*
 * Suspending one-line wrapper that passes the context straight to Outbox.pump.
 */
package com.dalvanix.jialian

import android.content.Context

suspend fun pumpOutbox(ctx: Context) = Outbox.pump(ctx)
