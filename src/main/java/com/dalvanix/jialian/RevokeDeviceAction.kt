/*
 * Confirms a device revoke: it checks that a password was entered, then hands the chosen device
 * and the shared dialog, list and progress states to revokeDevice.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RevokeDeviceAction(
    private val kick: JSONObject,
    private val kickPwd: MutableState<String>,
    private val kickErr: MutableState<String>,
    private val scope: CoroutineScope,
    private val currentId: MutableState<String>,
    private val revoking: MutableState<String>,
    private val ctx: Context,
    private val devices: MutableState<List<JSONObject>>,
    private val confirmKick: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        // Read once so the same value is both checked and sent.
        val pwd = kickPwd.value
        if (pwd.isBlank()) {
            // A blank password sets an inline error asking for the login password, and no request
            // is made.
            kickErr.value = "请输入登录密码"
            return
        }

        revokeDevice(
            scope, currentId, revoking, ctx, kickErr, devices, confirmKick,
            kickPwd, kick, pwd
        )
    }
}
