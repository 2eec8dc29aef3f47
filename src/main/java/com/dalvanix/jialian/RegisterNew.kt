/*
 * Runs a three-step sign-up screen: phone number (plus an invite code when fetchRegisterStatus
 * reports needInvite), an optional nickname, then a password and a security question. All form
 * values live in remembered state inside RegisterNew, and step decides which form the single
 * scrolling Column draws. The back key moves back one step, while the 返回登录 link leaves at once. On
 * submit the fields go to registerAccount on the IO dispatcher, and a non-blank returned id
 * switches the screen to a success view whose button passes that id to onDone.
 */
package com.dalvanix.jialian

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 注册:手机号→昵称→密码与密保→注册成功(开始使用)。 */
@Composable
fun RegisterNew(onDone: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // This scope belongs to the composition, so a registration still running when RegisterNew
    // leaves the screen is cancelled along with it.
    val scope = rememberCoroutineScope()
    var step by remember { mutableIntStateOf(1) }    // 1手机 2昵称 3密码与密保
    // Stays false until the status request succeeds, so the invite field is hidden and not
    // required by default.
    var needInvite by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var nick by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var pwConfirm by remember { mutableStateOf("") }
    // Index into qs, starting at 0 so the first question is already selected; the index is sent to
    // registerAccount, not the question text.
    var qIndex by remember { mutableIntStateOf(0) }
    var qAnswer by remember { mutableStateOf("") }
    // Set while registerAccount runs: it blocks a second submit and lightens the button colour.
    var busy by remember { mutableStateOf(false) }
    // Shared by steps 1 and 3 and drawn only when non-blank, so an empty message shows nothing.
    var err by remember { mutableStateOf("") }
    // Blank until registration returns an id; once non-blank it replaces the form with the success
    // view and changes what the back key does.
    var newId by remember { mutableStateOf("") }

    // 返回键:注册成功后结束注册,否则按步骤后退,第一步时返回登录
    BackHandler { if (newId.isNotBlank()) onDone("") else if (step > 1) step-- else onBack() }

    // Runs once when the screen enters composition. Any failure is swallowed and leaves needInvite
    // false.
    LaunchedEffect(Unit) {
        try {
            val j: JSONObject = withContext(Dispatchers.IO) { fetchRegisterStatus() }
            needInvite = j.optBoolean("needInvite", false)
        } catch (e: Exception) {
        }
    }

    // Only the position of the chosen entry is passed on, so the order of this list defines what
    // each qIndex means.
    val qs = listOf("我的小学叫什么名字","我母亲的名字","我第一只宠物的名字","我出生的城市",
        "我最好的朋友叫什么","我最喜欢的食物","我的第一辆车是什么","我父亲的生日")

    Column(
        Modifier.fillMaxSize().background(Palette.bg).verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        Spacer(Modifier.height(60.dp))
        Text("rain", color = WeChatGreen, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            when (step) { 1 -> "创建账号"; 2 -> "设置昵称"; else -> "设置密码" },
            color = TextGray, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp)
        )
        Spacer(Modifier.height(40.dp))

        // Checked before step, so the success view replaces whichever form was showing.
        if (newId.isNotBlank()) {
            // 注册成功 → 显示新的 rain 号
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(40.dp))
                Text("🐰", fontSize = 56.sp)
                Spacer(Modifier.height(16.dp))
                Text("注册成功", fontSize = 22.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(20.dp))
                Text("你的 rain 号", color = TextGray, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                Text(newId, color = WeChatGreen, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text("别人可以用这个号加你", color = TextGray, fontSize = 12.sp)
                Spacer(Modifier.height(40.dp))
                Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp))
                    .background(WeChatGreen).clickable { onDone(newId) },
                    contentAlignment = Alignment.Center) {
                    Text("开始使用", color = Color.White, fontSize = 17.sp)
                }
            }
            // Ends the Column content here, so the success view has no 返回登录 link or trailing
            // spacers.
            return@Column
        } else when (step) {
            1 -> {
                // The length check runs on the raw text before the digit filter, e.g. typing
                // "138-1234" (8 chars) is accepted and stored as "1381234".
                OutlinedTextField(phone, { if (it.length <= 11) phone = it.filter { c -> c.isDigit() } },
                    Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true)
                if (needInvite) {
                    Spacer(Modifier.height(12.dp))
                    // Uppercased, then cut to 6 characters, e.g. "ab12cd9" becomes "AB12CD".
                    OutlinedTextField(invite, { invite = it.uppercase().take(6); },
                        Modifier.fillMaxWidth(), label = { Text("邀请码") }, singleLine = true)
                }
                if (err.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(err, color = dangerRed, fontSize = 14.sp) }
                Spacer(Modifier.height(24.dp))
                Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp))
                    .background(WeChatGreen).clickable {
                        err = ""
                        when {
                            // Requires 11 digits: a leading 1, then 3–9, then nine more, e.g.
                            // "13812345678" passes and "12812345678" fails. The phone is checked
                            // before the invite code, so only one error shows at a time.
                            !phone.matches(Regex("^1[3-9]\\d{9}$")) -> err = "手机号格式不正确"
                            needInvite && invite.length!=6 -> err = "请输入 6 位邀请码"
                            else -> step = 2
                        }
                    }, contentAlignment = Alignment.Center) { Text("下一步", color = Color.White, fontSize = 17.sp) }
            }
            2 -> {
                // Input longer than 20 characters is rejected outright. No check happens in this
                // step: both 下一步 and 跳过 go to step 3, even with an empty nick.
                OutlinedTextField(nick, { if (it.length <= 20) nick = it }, Modifier.fillMaxWidth(),
                    label = { Text("昵称") }, singleLine = true)
                Text("1-20 个字，可稍后修改", color = TextGray, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp))
                Spacer(Modifier.height(24.dp))
                Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp))
                    .background(WeChatGreen).clickable { step = 3 }, contentAlignment = Alignment.Center) {
                    Text("下一步", color = Color.White, fontSize = 17.sp) }
                Spacer(Modifier.height(10.dp))
                Text("跳过", color = TextGray, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable { step = 3 }.padding(10.dp))
            }
            else -> {
                // Input longer than 20 characters is rejected, and the button below requires at
                // least 6, so accepted passwords have 6–20 characters.
                OutlinedTextField(pw, { if (it.length<=20) pw = it }, Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(pwConfirm, { if (it.length<=20) pwConfirm = it }, Modifier.fillMaxWidth(),
                    label = { Text("确认密码") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true)
                Spacer(Modifier.height(12.dp))
                Text("密保问题（找回密码用）", color = Color(0xFF666666), fontSize = 14.sp)
                qs.forEachIndexed { i, q ->
                    Row(Modifier.fillMaxWidth().clickable { qIndex = i }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(if (qIndex==i) "●" else "○", color = if (qIndex==i) WeChatGreen else Color(0xFFCCCCCC), fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(q, color = if (qIndex==i) Palette.text else TextGray, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(qAnswer, { qAnswer = it.take(30) }, Modifier.fillMaxWidth(),
                    label = { Text("密保答案") }, singleLine = true)
                if (err.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(err, color = dangerRed, fontSize = 14.sp) }
                Spacer(Modifier.height(20.dp))
                Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp))
                    .background(if (busy) Color(0xFF9EDFA0) else WeChatGreen).clickable {
                        // The busy guard turns taps during a request into no-ops. Clearing err
                        // first hides any earlier message before the checks run again.
                        if (busy) return@clickable; err = ""
                        when {
                            pw.length<6 -> err = "密码至少 6 位"
                            pw != pwConfirm -> err = "两次密码不一致"
                            else -> { busy = true; scope.launch {
                                try {
                                    // Sends the values as they are at tap time. optString gives ""
                                    // when the reply has no "id", so newId stays blank and the
                                    // form stays on screen with no error.
                                    newId = withContext(Dispatchers.IO) { registerAccount(mutableStateOf(phone), mutableStateOf(pw), mutableStateOf(nick), mutableIntStateOf(qIndex), mutableStateOf(qAnswer), mutableStateOf(invite)) }.optString("id")
                                } catch (e: Exception) {
                                    // A null exception message becomes "", which the err check
                                    // treats as nothing to show.
                                    err = e.message ?: ""
                                }
                                // Runs after both success and failure, so the button works again
                                // either way.
                                busy = false
                            } }
                        }
                    }, contentAlignment = Alignment.Center) {
                    Text(if (busy) "注册中…" else "注册", color = Color.White, fontSize = 17.sp)
                }
            }
        }
        
        Spacer(Modifier.height(24.dp))
        // Calls onBack from any step and skips the step-by-step back that the back key does.
        Text("返回登录", color = TextGray, fontSize = 14.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable { onBack() }.padding(10.dp))
        Spacer(Modifier.height(40.dp))
    }
}
