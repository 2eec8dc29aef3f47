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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Invite page: a button that generates a new invite code and the list of codes already made.
@Composable
fun InviteScreen(myId: String, onBack: () -> Unit) {
    HideBottomBar(); BackHandler(onBack = onBack)
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var codes by remember { mutableStateOf<List<String>>(emptyList()) }
    var generating by remember { mutableStateOf(false) }
    var tip by remember { mutableStateOf("") }

    suspend fun reload() { val body = FriendApi.myInvites(myId)
        // Every failure gives an empty list: the marker body, unparseable JSON, a missing "codes"
        // key, or any element that is not a primitive, since that throw empties the whole list.
        codes = try { if (body == "公网403不让看") emptyList() else Json.parseToJsonElement(body).jsonObject["codes"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList() } catch (e: Exception) { emptyList() } }
    // Keyed on myId, so the list reloads when the id changes.
    LaunchedEffect(myId) { reload() }

    Column(modifier = Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar(title = "邀请好友", onBack = onBack)
        Column(modifier = Modifier.fillMaxWidth().background(Palette.card).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("邀请朋友一起用 rain", fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text("对方注册时需要填写你的邀请码", color = Color(0xFF8A8A8A), fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
            Box(modifier = Modifier.clip(RoundedCornerShape(22.dp)).background(WeChatGreen)
                .clickable {
                    // Set before the coroutine starts, so repeated taps while a request is pending
                    // are dropped.
                    if (generating) return@clickable
                    // Clears the previous error at the start of each attempt.
                    generating = true; tip = ""
                    scope.launch {
                        val body = FriendApi.generateInvite(myId, 1)
                        val j = try { Json.parseToJsonElement(body).jsonObject } catch (e: Exception) { null }
                        // Only an explicit boolean true in "ok" reloads the list. A missing or
                        // non-boolean "ok", or an unparseable body, shows the error tip.
                        if (j?.get("ok")?.jsonPrimitive?.booleanOrNull == true) reload()
                        else tip = "生成失败（可能被公网拦截），检查一下网络"
                        // Reset only after reload() returns, so the button stays in its busy state
                        // through the list refresh.
                        generating = false
                    }
                }.padding(horizontal = 26.dp, vertical = 11.dp)) {
                Text(if (generating) "生成中…" else "生成邀请码", color = Color.White, fontSize = 15.sp)
            }
            if (tip.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(tip, color = Color(0xFFE64340), fontSize = 12.sp) }
        }
        Spacer(Modifier.height(10.dp))
        Column(modifier = Modifier.fillMaxWidth().background(Palette.card)) {
            Text("我的邀请码", modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 6.dp), color = Color(0xFF8A8A8A), fontSize = 12.sp)
            // An empty list also covers a failed load, so this text cannot tell the two apart.
            if (codes.isEmpty()) Text("还没有邀请码", modifier = Modifier.padding(20.dp), color = Color(0xFF8A8A8A), fontSize = 14.sp)
            else codes.forEach { code ->
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(code, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = WeChatGreen)
                    Spacer(Modifier.weight(1f))
                    Text("复制", color = Color(0xFF576B95), fontSize = 14.sp, modifier = Modifier.clickable {
                        // Any clipboard failure is swallowed and no toast is shown.
                        try { val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                            cm.setPrimaryClip(android.content.ClipData.newPlainText("rain", code))
                            RainToast.success(context, "已复制") } catch (e: Exception) {}
                    })
                }
                Box(modifier = Modifier.fillMaxWidth().padding(start = 20.dp).height(0.6.dp).background(Color(0xFFEDEDED)))
            }
        }
        Spacer(Modifier.height(14.dp))
        Text("新用户注册时填写这个码即可加入 rain", modifier = Modifier.padding(horizontal = 20.dp),
            color = Color(0xFF8A8A8A), fontSize = 12.sp)
    }
}
