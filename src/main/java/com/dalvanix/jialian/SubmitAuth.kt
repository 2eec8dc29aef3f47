/*
 * Submits the auth screen's login, registration or two-step password reset, chosen by the mode
 * state value. Network calls run on the IO dispatcher, and results are written back into the
 * shared state holders. Login passes the base and display name to onLoggedIn, while register and
 * reset switch mode back to login. Any exception becomes a red message, and busy is cleared
 * afterwards.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun submitAuth(
    onLoggedIn: (base: String, username: String) -> Unit,
    mode: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    base: MutableState<String>,
    confirmPass: MutableState<String>,
    question: MutableState<String>,
    answer: MutableState<String>,
    phone: MutableState<String>,
    msg: MutableState<String>,
    msgRed: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        // register and reset go to the server typed on the screen too, not only login
        Api.base = base.value.trim().trimEnd('/')
        if (mode.value == "login") {
            val ok = withContext(Dispatchers.IO) {
                // loginSmart receives the raw base.value, not the normalized Api.base; the
                // password is never trimmed.
                Api.loginSmart(user.value.trim(), pass.value, base.value)
            }
            // A false result sets no message and throws nothing, so the screen only sees busy
            // cleared.
            if (ok && Api.token != null) {
                val loggedBase = Api.base
                val name = Api.displayName ?: user.value
                onLoggedIn(loggedBase, name)
            } else if (ok) {
                // Success without a token is handled as a failure through the catch below.
                throw RuntimeException("登录状态异常，请重试")
            }
        } else if (mode.value == "register") {
            // Password match is checked before ID length; these messages reach the else branch of
            // the mapping below and show as is.
            if (pass.value != confirmPass.value) {
                throw RuntimeException("两次密码不一致")
            }
            // Length is measured after trimming, so " ab " (2 characters) is rejected.
            if (user.value.trim().length < 3) {
                throw RuntimeException("ID 至少 3 位")
            }
            withContext(Dispatchers.IO) {
                val body = JSONObject()
                    .put("username", user.value.trim())
                    .put("password", pass.value)
                    .put("question", question.value)
                    .put("answer", answer.value)
                    .put("phone", phone.value)
                Api.accountCall("/register", body)
            }
            msg.value = "注册成功，请登录"
            msgRed.value = false
            mode.value = "login"
        } else {
            // Password reset: first fetch the security question, then submit the answer
            if (question.value.isEmpty()) {
                // An empty question marks the first step; a missing "question" key yields an empty
                // string, so the next submit fetches it again.
                val response = withContext(Dispatchers.IO) {
                    val body = JSONObject().put("username", user.value.trim())
                    Api.accountCall("/question", body)
                }
                question.value = response.optString("question", "")
                msg.value = "请回答密保问题"
                msgRed.value = false
            } else {
                withContext(Dispatchers.IO) {
                    val body = JSONObject()
                        .put("username", user.value.trim())
                        .put("answer", answer.value)
                        .put("newPassword", pass.value)
                    // The new password is taken from the same pass field used for login.
                    Api.accountCall("/reset", body)
                }
                msg.value = "密码已重置，请用新密码登录"
                msgRed.value = false
                mode.value = "login"
            }
        }
    } catch (e: Exception) {
        val message = e.message ?: ""
        // Cases are checked in order, so a message containing both "Invalid password" and "429"
        // shows the wrong-credentials text.
        msg.value = when {
            message.contains("Invalid username or password", ignoreCase = true) ||
                message.contains("Invalid password", ignoreCase = true) -> "账号或密码错误"
            message.contains("429") || message.contains("频繁") || message.contains("rate limit", ignoreCase = true) -> "操作太频繁，请稍后再试"
            message.contains("User not found", ignoreCase = true) -> "账号不存在"
            // A null or blank exception message falls back to a generic network error.
            message.isBlank() -> "网络错误"
            else -> message
        }
        msgRed.value = true
    }
    // Runs after both success and a caught failure, so busy is always reset on return.
    busy.value = false
}
