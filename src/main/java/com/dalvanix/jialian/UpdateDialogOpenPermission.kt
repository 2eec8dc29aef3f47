package com.dalvanix.jialian

import android.content.Context

/**
 * This click handler only forwards to openInstallPermission with the stored context.
 */
private class UpdateDialogOpenPermission(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        openInstallPermission(ctx)
    }
}
