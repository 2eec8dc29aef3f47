/*
 * Click handler that launches a coroutine in the given scope to change the account password
 * through Api.call, then tells the user how it went. On success it shows a confirmation toast and
 * closes the dialog by clearing dialog. If anything throws, it shows a long toast with the error
 * message and leaves the dialog and its inputs as they are, so the user can retry.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 修改密码（点击处理） */
class ChangePasswordAction(private val scope: kotlinx.coroutines.CoroutineScope, private val ctx: android.content.Context, private val newPassword: MutableState<String>, private val password: MutableState<String>, private val dialog: MutableState<String>) : () -> Unit {
    override fun invoke() {
        scope.launch {
                            try {
                                // Runs on IO; password is the current password used to authenticate, newPassword
                                // the new one. The user is the localpart: "@name:server" gives
                                // "name".
                                withContext(Dispatchers.IO) { Api.call("POST", "/_matrix/client/v3/account/password", JSONObject().put("new_password", newPassword.value).put("auth", JSONObject().put("type", "m.login.password").put("identifier", JSONObject().put("type", "m.id.user").put("user", (Api.userId ?: "").substringBefore(":").removePrefix("@"))).put("password", password.value)).toString()) }
                                // This runs back in the scope's context, and only after the IO
                                // call has returned without throwing.
                                RainToast.success(ctx, "密码已修改"); dialog.value = ""
                            } catch (e: Exception) { android.widget.Toast.makeText(ctx, "修改失败：${e.message ?: ""}", android.widget.Toast.LENGTH_LONG).show() }
                        }
    }
}
