/*
 * Saves the offered version code as skipped in the private "rain" preferences, ignoring any
 * storage error, then closes the dialog.
 */
package com.dalvanix.jialian

import android.content.Context

internal class UpdateDialogSkipClick(
    private val ctx: Context,
    private val info: UpdateInfo,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        try { ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putInt("skip_version", info.code).apply() } catch (_: Exception) { }
        onDismiss()
    }
}
