package com.dalvanix.jialian

import android.content.Context

/**
 * This click handler only forwards to Updates.requestInstallPermission with the stored context.
 */
internal class UpdateDialogOpenPermission(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        Updates.requestInstallPermission(ctx)
    }
}
