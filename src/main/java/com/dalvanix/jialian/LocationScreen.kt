package com.dalvanix.jialian

import android.Manifest
import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 附近的人：上报位置后按距离列出别人；打招呼、回复招呼、加好友、屏蔽、清除我的位置 */
@Composable
fun LocationScreen(onBack: () -> Unit) {
    HideBottomBar(); BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf("") }
    val myLoc = remember { mutableStateOf<Location?>(null) }
    val items = remember { mutableStateOf(listOf<JSONObject>()) }
    val strangers = remember { mutableStateOf(listOf<JSONObject>()) }
    val updatedAt = remember { mutableLongStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    val strangerDetail = remember { mutableStateOf<JSONObject?>(null) }
    val helloTarget = remember { mutableStateOf<JSONObject?>(null) }
    val helloReplyTo = remember { mutableStateOf<JSONObject?>(null) }
    val text = remember { mutableStateOf("") }
    val refresh = LocationScreenRefreshAction(busy, ctx, msg, myLoc, items, strangers, updatedAt)
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        scope.launch { onPermissionResult(ctx, msg, myLoc, items, strangers, updatedAt) }
    }
    LaunchedEffect(Unit) {
        if (!Loc.hasPermission(ctx)) perm.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        refresh.invoke()
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("附近的人", onBack) {
            Text("清除位置", color = Palette.text, fontSize = 14.sp, modifier = Modifier.clickable {
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { turnLocationOff() }
                        items.value = emptyList(); msg.value = "已清除位置信息，附近的人看不到你了"
                    } catch (e: Exception) { RainToast.error(ctx, "操作失败：${e.message ?: ""}") }
                }
            }.padding(horizontal = 12.dp))
        }
        Text(if (busy.value) "正在定位…" else msg.value.ifBlank { "刷新" }, color = textGray, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clickable(enabled = !busy.value) { scope.launch { refresh.invoke() } }.padding(12.dp))
        LazyColumn(Modifier.weight(1f)) {
            val hellos = strangers.value
            items(hellos.size) { i ->
                val h = hellos[i]
                val inbound = h.optString("dir") == "in"
                Row(Modifier.fillMaxWidth().background(Palette.card).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(if (inbound) "${h.optString("nick")} 向你打招呼：${h.optString("text")}" else "你向 ${h.optString("nick")} 打招呼：${h.optString("text")}",
                            color = Palette.text, fontSize = 14.sp)
                        if (h.optString("reply").isNotBlank()) Text("回复：${h.optString("reply")}", color = textGray, fontSize = 13.sp)
                    }
                    if (inbound && h.optString("status") == "pending") Text("回复", color = weChatGreen, modifier = Modifier.clickable { text.value = ""; helloReplyTo.value = h }.padding(8.dp))
                    if (!inbound && h.optString("status") == "replied") AddFriendText(h.optString("user"))
                }
            }
            items(items.value.size) { i ->
                val p = items.value[i]
                Row(Modifier.fillMaxWidth().background(Palette.card).clickable { strangerDetail.value = p }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(p.optString("nick"), size = 40, uid = p.optString("user"))
                    Text(p.optString("nick"), color = Palette.text, fontSize = 16.sp, modifier = Modifier.weight(1f).padding(start = 12.dp))
                    Text(distanceText(p.optInt("distance")), color = textGray, fontSize = 13.sp)
                }
            }
            if (items.value.isEmpty() && updatedAt.longValue > 0) item { EmptyState("附近暂时没有人", "稍后再刷新看看") }
        }
    }
    strangerDetail.value?.let { stranger ->
        AlertDialog(onDismissRequest = LocationScreenCloseStranger(strangerDetail), title = { Text(stranger.optString("nick")) },
            text = { Text(distanceText(stranger.optInt("distance"))) },
            confirmButton = { Row {
                Text("打招呼", color = weChatGreen, modifier = Modifier.clickable { text.value = ""; LocationScreenOpenStranger(stranger, helloTarget, strangerDetail)() }.padding(8.dp))
                AddFriendText(stranger.optString("user"))
            } },
            dismissButton = { Text("屏蔽", color = dangerRed, modifier = Modifier.clickable(onClick = LocationScreenBlockAction(stranger, scope, strangerDetail, ctx, items, strangers, updatedAt, msg)).padding(8.dp)) })
    }
    helloTarget.value?.let { target ->
        TextDialog("向 ${target.optString("nick")} 打招呼", text, { cancelHello(helloTarget) }) { onSendHello(ctx, target, scope, text, helloTarget, items, strangers, updatedAt, msg) }
    }
    helloReplyTo.value?.let { hello ->
        TextDialog("回复 ${hello.optString("nick")}", text, LocationScreenClearHelloReply(helloReplyTo),
            LocationScreenHelloReplyAction(ctx, hello, scope, text, helloReplyTo, items, strangers, updatedAt, msg))
    }
}

private fun distanceText(m: Int) = if (m < 1000) "${m}米以内" else "%.1f公里以内".format(m / 1000.0)

@Composable
private fun AddFriendText(user: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Text("加为好友", color = Palette.blueBright, modifier = Modifier.clickable {
        scope.launch {
            try { withContext(Dispatchers.IO) { Api.addFriendByRain(user, "来自附近的人") }; RainToast.success(ctx, "已发送好友申请") }
            catch (e: Exception) { RainToast.error(ctx, e.message ?: "发送失败") }
        }
    }.padding(8.dp))
}

@Composable
private fun TextDialog(title: String, text: MutableState<String>, onCancel: () -> Unit, onSend: () -> Unit) =
    AlertDialog(onDismissRequest = onCancel, title = { Text(title) },
        text = { BasicTextField(text.value, LocationScreenTextLimiter(text), Modifier.fillMaxWidth().background(Palette.inputField).padding(10.dp), textStyle = TextStyle(color = Palette.text, fontSize = 16.sp)) },
        confirmButton = { Text("发送", color = weChatGreen, modifier = Modifier.clickable(onClick = onSend).padding(8.dp)) },
        dismissButton = { Text("取消", color = textGray, modifier = Modifier.clickable(onClick = onCancel).padding(8.dp)) })
