/*
 * Wraps doDeleteAccount as a no-argument callback, capturing the scope, context and dialog states
 * it needs.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DeleteAccountConfirmAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val pwd: MutableState<String>,
    private val err: MutableState<String>,
    private val ctx: Context,
    private val onDeleted: () -> Unit,
    private val myId: String,
    private val confirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The MutableState objects themselves are passed, so any writes doDeleteAccount makes to
        // busy, err or confirm reach the dialog.
        doDeleteAccount(scope, busy, pwd, err, ctx, onDeleted, myId, confirm)
    }
}
