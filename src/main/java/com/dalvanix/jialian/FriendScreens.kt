package com.dalvanix.jialian

import android.widget.Toast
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal fun api(path: String, body: JSONObject) = Api.call("POST", path, body.toString())

fun parseScan(raw: String): Pair<String, String> {
    val s = raw.trim()
    if (s.startsWith("rain:add:")) {
        // Drops anything after "?" or "&". An "@name:server" form keeps only the part before ":".
        // For example, "rain:add:@Alice01:host?x=1" yields "user" to "alice01".
        var u = s.removePrefix("rain:add:").trim().substringBefore("?").substringBefore("&")
        if (u.startsWith("@")) u = u.substringBefore(":").removePrefix("@")
        val uu = u.lowercase()
        // Only 4–15 lowercase letters or digits count as a rain id. Otherwise the untrimmed raw
        // input is returned as "text".
        return if (uu.matches(Regex("^[a-z0-9]{4,15}$"))) "user" to uu else "text" to raw
    }
    // The room value is the trimmed remainder and may be empty.
    if (s.startsWith("rain:room:")) return "room" to s.removePrefix("rain:room:").trim()
    if (s.startsWith("http://") || s.startsWith("https://")) return "url" to s
    // Input without a known prefix is tried as a bare rain id, using the same "@" and length
    // rules.
    var u = s.substringBefore("?").trim()
    if (u.startsWith("@")) u = u.substringBefore(":").removePrefix("@")
    val uu = u.lowercase()
    return if (uu.matches(Regex("^[a-z0-9]{4,15}$"))) "user" to uu else "text" to raw   // 裸 rain 号
}

@Composable    // 用户名片 + 「添加到通讯录」/发消息
fun FriendCardScreen(uid: String, myId: String, onBack: () -> Unit, onChat: (String, String) -> Unit) {
    HideBottomBar(); BackHandler { onBack() }
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    var card by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf("") }
    var showHello by remember { mutableStateOf(false) }; var hello by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }; var isFriend by remember { mutableStateOf(false) }
    LaunchedEffect(uid) {
        try {
            val c = withContext(Dispatchers.IO) { Api.profileByRain(uid) }
            // A failed status lookup is ignored and isFriend stays false, so the button falls back
            // to "add" instead of "message".
            try { val st = withContext(Dispatchers.IO) { Api.friendStatus(uid) }; isFriend = st.optBoolean("mutual", false) } catch (_: Exception) {}
            // A reply without an id is treated as an error, using its "error" field when present.
            if (c.optString("id").isBlank()) { err = c.optString("error", "加载失败") } else {
                // The default greeting uses the display name, falling back to myId when that name
                // is null or blank.
                card = c; hello = "我是 ${Api.displayName?.ifBlank { null } ?: myId}"
            }
        } catch (e: Exception) { err = e.message?.ifBlank { "网络错误，请重试" } ?: "网络错误，请重试" }
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("详细资料", onBack)
        val c = card
        if (c == null) Text(if (err.isBlank()) "加载中…" else err, Modifier.padding(20.dp), color = Palette.sub, fontSize = 14.sp)
        else {
            val name = c.optString("nickname", uid)
            Row(Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 16.dp, vertical = 18.dp), verticalAlignment = Alignment.Top) {
                Avatar(name, 62, uid); Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(name, color = Palette.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp)); Text("rain 号：${c.optString("id", uid)}", color = Palette.sub, fontSize = 14.sp)
                    // Gender and region are joined with " · ", and blank parts are skipped.
                    val gr = listOf(c.optString("gender"), c.optString("region")).filter { it.isNotBlank() }.joinToString(" · ")
                    if (gr.isNotBlank()) { Spacer(Modifier.height(3.dp)); Text(gr, color = Palette.sub, fontSize = 14.sp) }
                    val sEmoji = c.optString("statusEmoji"); val sText = c.optString("statusText"); val sTs = c.optLong("statusTs")
                    if (sEmoji.isNotBlank() || sText.isNotBlank()) {
                        // statusTs is in seconds. The status shows only if it is set and at most
                        // 86400 s (24 h) old, so a stale status is hidden even when its text is
                        // non-empty.
                        if (sTs > 0 && System.currentTimeMillis() / 1000 - sTs <= 86400) {
                            Spacer(Modifier.height(4.dp)); Text((sEmoji + " " + sText).trim(), color = weChatGreen, fontSize = 14.sp)
                        }
                    }
                }
            }
            c.optString("signature").let { s ->
                if (s.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Column(Modifier.fillMaxWidth().background(Palette.card).padding(16.dp)) {
                        Text("个性签名", color = Palette.sub, fontSize = 12.sp); Spacer(Modifier.height(5.dp))
                        Text(s, color = Palette.text, fontSize = 14.sp, lineHeight = 22.sp)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth().background(Palette.card).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("来源", color = Palette.text, fontSize = 15.sp); Spacer(Modifier.weight(1f))
                Text(if (isFriend) "已是好友" else "通过 rain 号搜索 / 扫码", color = Palette.sub, fontSize = 14.sp)
            }
            Spacer(Modifier.height(26.dp))
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(46.dp).clip(RoundedCornerShape(6.dp)).background(weChatGreen).clickable {
                    // Tapping your own card only shows a toast. A friend opens the chat, and
                    // anyone else gets the greeting dialog.
                    if (uid == myId) RainToast.success(ctx, "这是你自己")
                    else if (isFriend) scope.launch { openChatWith(name, onChat, ctx, uid) }
                    else showHello = true
                },
                contentAlignment = Alignment.Center
            ) { Text(if (isFriend) "发消息" else "添加到通讯录", color = Color.White, fontSize = 17.sp) }
            Spacer(Modifier.height(12.dp)); Text("对方看不到你的手机号", modifier = Modifier.fillMaxWidth(), color = Palette.sub, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
    if (showHello) {   // 发招呼申请
        AlertDialog(onDismissRequest = { if (!sending) showHello = false }, confirmButton = {
            Text(if (sending) "发送中…" else "发送", modifier = Modifier.clickable {
                // The sending flag blocks a second tap while a request is in flight. Dismiss and
                // cancel also check it, so the dialog cannot close mid-send.
                if (sending) return@clickable
                sending = true
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { Api.addFriendByRain(uid, hello) }
                        RainToast.success(ctx, "已发送招呼，等对方通过", Toast.LENGTH_LONG); showHello = false
                    } catch (e: Exception) {
                        val em = e.message ?: ""
                        // Errors whose message contains "yet" or "consumed" (any case) close the
                        // dialog and point to pasting an invite code instead. Every other failure
                        // keeps the dialog open for a retry.
                        if (em.contains("yet", true) || em.contains("consumed", true)) { RainToast.success(ctx, "请用「添加」Tab 粘贴邀请码来添加", Toast.LENGTH_LONG); showHello = false }
                        else RainToast.error(ctx, "发送失败：" + em.ifBlank { "请重试" })
                    } finally { sending = false }
                }
            }.padding(10.dp), color = weChatGreen, fontSize = 15.sp)
        }, dismissButton = {
            Text("取消", modifier = Modifier.clickable { if (!sending) showHello = false }.padding(10.dp), color = Palette.sub, fontSize = 15.sp)
        }, title = {
            Text("申请添加朋友")
        }, text = {
            Column {
                Text("你需要发送验证申请，等对方通过", color = Palette.sub, fontSize = 12.sp); Spacer(Modifier.height(10.dp))
                OutlinedTextField(value = hello, onValueChange = { hello = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("填写验证信息") }, singleLine = true)
            }
        })
    }
}
