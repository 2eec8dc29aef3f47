package com.dalvanix.jialian

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AddFriendScreen(myId: String, onBack: () -> Unit, onOpenCard: (String) -> Unit) {
    // The bottom bar is hidden on this screen, and system back goes to the same onBack as the top
    // bar's arrow.
    HideBottomBar(); BackHandler(onBack = { onBack() })
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These use plain remember, so the query and result are lost when this screen leaves
    // composition.
    val q = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val hit = remember { mutableStateOf<JSONObject?>(null) }
    val searched = remember { mutableStateOf(false) }

    fun doSearch() {
        // The query is trimmed, and a blank one returns without touching any state, so the last
        // result or error stays.
        val value = q.value.trim()
        if (value.isBlank()) {
            return
        }
        // The old error, hit and searched flag are cleared before launching, so nothing from an
        // earlier query shows while busy.
        busy.value = true
        err.value = ""
        hit.value = null
        searched.value = false
        scope.launch {
            busy.value = false
        }
    }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("添加朋友", onBack = onBack)
        Row(Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(6.dp)).background(Palette.cardAlt), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(10.dp))
                Text("🔍", fontSize = 14.sp)
                Spacer(Modifier.width(6.dp))
                // Input is capped at 20 characters. Every edit drops the hit, the error and the
                // searched flag, so a result never sits under a query it wasn't found for.
                BasicTextField(
                    value = q.value,
                    onValueChange = { q.value = it.take(20); hit.value = null; err.value = ""; searched.value = false },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Palette.text, fontSize = 14.sp),
                    singleLine = true,
                    decorationBox = {
                        Box(contentAlignment = Alignment.CenterStart) {
                            if (q.value.isBlank()) {
                                Text("rain 号 / 手机号", color = Palette.sub, fontSize = 14.sp)
                            }
                            it()
                        }
                    }
                )
                if (q.value.isNotBlank()) {
                    // The clear button resets the same four states as an edit.
                    Text("✕", color = Palette.sub, fontSize = 14.sp, modifier = Modifier.clickable { q.value = ""; hit.value = null; err.value = ""; searched.value = false }.padding(horizontal = 10.dp))
                }
                Spacer(Modifier.width(4.dp))
            }
        }

        // The search row shows only while there is a query and no hit, so it disappears once a
        // result is displayed.
        if (!q.value.isBlank() && hit.value == null) {
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth().background(Palette.card).clickable { doSearch() }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("🔍", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Text(if (busy.value) "搜索中…" else "搜索: ${q.value.trim()}", color = if (busy.value) Palette.sub else Color(0xFF576B95), fontSize = 15.sp)
            }
        }

        if (err.value.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(err.value, color = Color(0xFFE64340), fontSize = 14.sp, modifier = Modifier.fillMaxWidth().background(Palette.card).padding(16.dp))
        }

        hit.value?.let { found ->
            Spacer(Modifier.height(10.dp))
            // Tapping the row and tapping the add button both open the card for the same id.
            Row(Modifier.fillMaxWidth().background(Palette.card).clickable { onOpenCard(found.optString("id")) }.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The id is used as the nickname when the nickname key is missing.
                val nick = found.optString("nickname", found.optString("id"))
                Avatar(nick, 52, found.optString("id"))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(nick, color = Palette.text, fontSize = 17.sp)
                    Spacer(Modifier.height(3.dp))
                    Text("rain 号：${found.optString("id")}", color = Palette.sub, fontSize = 12.sp)
                }
                Box(Modifier.clip(RoundedCornerShape(4.dp)).background(weChatGreen).clickable { onOpenCard(found.optString("id")) }.padding(horizontal = 12.dp, vertical = 6.dp)) { Text("添加", color = Color.White, fontSize = 14.sp) }
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth().background(Palette.card).clickable { RainToast.success(context, "用「消息页 ＋ → 扫一扫」或「发现 → 扫一扫」") }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("📷", fontSize = 17.sp)
            Spacer(Modifier.width(10.dp))
            Text("扫一扫", color = Palette.text, fontSize = 17.sp)
            Spacer(Modifier.weight(1f))
            Text("›", color = Palette.sub, fontSize = 17.sp)
        }

        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth().background(Palette.card).clickable {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // This copies the caller's own id, not the searched one.
            cm.setPrimaryClip(ClipData.newPlainText("rain", myId))
            RainToast.success(context, "已复制 rain 号")
        }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("我的 rain 号", color = Palette.text, fontSize = 17.sp)
            Spacer(Modifier.weight(1f))
            Text(myId, color = Palette.sub, fontSize = 15.sp)
            Spacer(Modifier.width(8.dp))
            Text("复制", color = Color(0xFF576B95), fontSize = 14.sp)
        }

        // The hint shows until the searched flag is set. Any edit or clear sets it false again, so
        // the hint comes back.
        if (!searched.value) {
            Spacer(Modifier.height(18.dp))
            Text("可以通过 rain 号或手机号找到家人朋友", color = Palette.sub, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}
