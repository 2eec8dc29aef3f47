/*
 * Clears the kick-device dialog's target, password and error, but only when no revoke is running,
 * so a dismiss during a request leaves the dialog intact.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClearKickAction(
    private val revoking: MutableState<String>,
    private val confirmKick: MutableState<JSONObject?>,
    private val kickPwd: MutableState<String>,
    private val kickErr: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A non-blank revoking value marks a revoke in progress.
        if (revoking.value.isBlank()) {
            confirmKick.value = null
            kickPwd.value = ""
            kickErr.value = ""
        }
    }
}
