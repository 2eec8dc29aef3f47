/*
 * Shows the list of moment notifications. On first composition it loads them off the main thread
 * and copies the "items" array into Compose state. It then zeroes the unread badge and tells the
 * server they are read. The screen shows one of four states, checked in order: loading, error,
 * empty or the list. Tapping a row stores that JSON object in detail, which opens a dialog, and
 * closing the dialog clears it.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun MomentNotifyScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    BackHandler(onBack = onBack)
    // Keyed on Unit, so it runs once while the screen stays composed. If the read call fails after
    // items is set, err is filled and the error text is shown instead of the list.
    LaunchedEffect(Unit) {
        try {
            val j = withContext(Dispatchers.IO) { fetchNotify() }
            val arr = j.optJSONArray("items"); val list = mutableListOf<JSONObject>()
            // When "items" is missing, arr is null and the loop runs zero times, so the !! is
            // never reached.
            for (i in 0 until (arr?.length() ?: 0)) list.add(arr!!.getJSONObject(i))
            items = list
            // 打开即视为已读：清零角标 + 通知服务端已读
            MomentBadge.unread = 0
            withContext(Dispatchers.IO) { Api.social("/moment/notify/read", JSONObject()) }
        } catch (e: Exception) { err = e.message ?: "加载失败" }
        // Runs after success or a caught failure, so the spinner always ends.
        loading = false
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("朋友圈消息", onBack = onBack)
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = textGray, fontSize = 14.sp)
            }
            // Checked before items, so any error hides loaded rows.
            err.isNotBlank() -> Text(err, modifier = Modifier.padding(16.dp), color = dangerRed, fontSize = 13.sp)
            items.isEmpty() -> Column(
                Modifier.fillMaxWidth().padding(top = 90.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("还没有新消息", fontSize = 15.sp, color = Palette.sub)
                Spacer(Modifier.height(6.dp))
                Text("别人赞了/评论了你的朋友圈，会出现在这里", color = textGray, fontSize = 13.sp)
            }
            else -> LazyColumn(Modifier.fillMaxSize().background(Palette.card)) {
                // Each row gets a callback that stores the tapped notification in detail, which
                // opens the dialog below.
                items(items) { n -> MomentNotifyRow(n, { detail = it }, ctx) }
            }
        }
    }
    // 点消息 → 弹内容详情
    detail?.let { it ->
        AlertDialog(onDismissRequest = { detail = null }, confirmButton = { TextButton({ detail = null }) { Text("关闭") } },
            title = { Text("消息详情") },
            text = {
                Column {
                    val who = actorName(ctx, it.optString("actor"))
                    // 每条都带名字：赞 / 评论 / 提到（@）
                    val what = when (it.optString("kind")) {
                        "like" -> "赞了你的动态"
                        "comment" -> it.optString("text")
                        else -> "提到了你"
                    }
                    Text("$who $what", fontSize = 14.sp)
                    val m = it.optString("moment_text")
                    // The quoted moment text is added only when moment_text is present and not
                    // blank.
                    if (m.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text("动态内容：\u201C$m\u201D", color = textGray, fontSize = 13.sp) }
                }
            })
    }
}

internal fun actorName(ctx: Context, uid: String): String {
    // Includes the host, so the same uid on different servers keeps separate cached nicknames,
    // e.g. uid 42 gives "nick_@42:" plus the host.
    val k = "nick_@${uid}:${Api.host()}"
    // A missing or blank cached nickname falls back to the raw uid.
    return ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).getString(k, "").orEmpty().ifBlank { uid }
}
