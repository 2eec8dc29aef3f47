/*
 * Draws the sign-in form and shows the fields for logging in, registering or resetting a password,
 * depending on the mode string; every state holder is passed to submitAuth when the button is
 * tapped. The states are remembered here and handed over as MutableState, so whatever submitAuth
 * writes into msg, msgRed, busy or question appears in this form. Reset has two stages: while
 * question is empty, only the server and account fields show and the button asks for the question;
 * once question holds text, it is shown with the answer and new password fields. A separate phone
 * registration screen replaces the whole form while phoneReg is true.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 登录页：login / register / reset 三种模式，提交交给 submitAuth。 */
@Composable
fun AuthScreen(initialBase: String, onLoggedIn: (base: String, username: String) -> Unit) {
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf("login") }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    // Starts from initialBase and is edited in place; only the phone registration link copies it
    // into Api.base here.
    val base = remember { mutableStateOf(initialBase) }
    val confirmPass = remember { mutableStateOf("") }
    val question = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val msgRed = remember { mutableStateOf(false) }
    // While true the button is greyed and ignores taps; only the click below sets it, and nothing
    // in this function sets it back to false.
    val busy = remember { mutableStateOf(false) }
    // 手机号注册（带邀请码与密保问题），完成后回到登录并填好新的 rain 号
    val phoneReg = remember { mutableStateOf(false) }
    // Returns early so only the registration screen is composed. Its first callback receives the
    // new ID and fills the account field when the ID is not blank; the second only closes it.
    if (phoneReg.value) {
        RegisterNew({ id -> phoneReg.value = false; if (id.isNotBlank()) user.value = id }, { phoneReg.value = false })
        return
    }
    // Any mode other than "login" or "register" is treated as reset.
    val title = when (mode.value) { "login" -> "登录"; "register" -> "注册"; else -> "找回密码" }
    Column(
        Modifier.fillMaxSize().background(Palette.bg).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(40.dp))
        Text("rain", color = weChatGreen, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(title, color = Palette.text, fontSize = 20.sp, modifier = Modifier.padding(vertical = 16.dp))
        AuthField(base, "服务器地址")
        AuthField(user, "账号")
        // In reset mode with no question yet (the first stage), the password field is hidden and
        // the button asks for the question.
        val resetAsking = mode.value == "reset" && question.value.isEmpty()
        if (!resetAsking) AuthField(pass, if (mode.value == "reset") "新密码" else "密码", secret = true)
        if (mode.value == "register") {
            AuthField(confirmPass, "确认密码", secret = true)
            AuthField(phone, "手机号")
            AuthField(question, "密保问题")
        }
        // In the second reset stage the fetched question is shown as fixed text rather than in an
        // editable field.
        if (mode.value == "reset" && question.value.isNotEmpty()) {
            Text("密保问题：${question.value}", color = Palette.text, fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
        }
        // The answer field is shown for registration, and for reset only after the question has
        // arrived.
        if (mode.value == "register" || (mode.value == "reset" && question.value.isNotEmpty())) AuthField(answer, "密保答案")
        if (msg.value.isNotEmpty()) {
            Text(msg.value, color = if (msgRed.value) dangerRed else weChatGreen, fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 8.dp))
        }
        Spacer(Modifier.height(16.dp))
        val label = when (mode.value) { "login" -> "登录"; "register" -> "注册"; else -> if (resetAsking) "获取密保问题" else "重置密码" }
        Box(
            Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(8.dp))
                .background(if (busy.value) Color(0xFF9ED9B5) else weChatGreen)
                .clickable(enabled = !busy.value) {
                    // busy is set before the coroutine starts, and msg is cleared so an old
                    // message does not linger during the request.
                    busy.value = true; msg.value = ""
                    scope.launch { submitAuth(onLoggedIn, mode, user, pass, base, confirmPass, question, answer, phone, msg, msgRed, busy) }
                },
            contentAlignment = Alignment.Center
        ) { Text(if (busy.value) "请稍候…" else label, color = Color.White, fontSize = 17.sp) }
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            if (mode.value == "login") {
                // Switching modes clears question, so a question fetched for a reset does not
                // carry into registration or a new reset.
                AuthLink("注册账号") { mode.value = "register"; msg.value = ""; question.value = "" }
                // Api.call builds URLs from Api.base, so this makes the typed address, trimmed and
                // without a trailing slash, the server for the phone registration requests.
                AuthLink("手机号注册") { Api.base = base.value.trim().trimEnd('/'); phoneReg.value = true }
                AuthLink("忘记密码") { mode.value = "reset"; msg.value = ""; question.value = "" }
            } else {
                // Returning to login keeps question and answer; question is cleared on the next
                // switch into register or reset.
                AuthLink("返回登录") { mode.value = "login"; msg.value = "" }
            }
        }
    }
}

@Composable
private fun AuthField(state: MutableState<String>, label: String, secret: Boolean = false) {
    // Writes every edit straight into the shared state; with secret set, the characters are
    // masked.
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it },
        label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}

@Composable
private fun AuthLink(text: String, onClick: () -> Unit) {
    Text(text, color = Palette.blueBright, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onClick).padding(4.dp))
}
