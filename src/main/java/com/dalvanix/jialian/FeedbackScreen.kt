/*
 * Lets the user send feedback and see what they sent before, and keeps unsent feedback queued in
 * SharedPreferences. The screen replays that queue on IO and then loads the user's past items.
 * resendFeedbackWhenOnline also replays the queue on a background thread whenever a default
 * network becomes available.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 随反馈附带的诊断信息 */
fun feedbackDiag(ctx: Context): String = "Android ${Build.VERSION.RELEASE} · ${Build.MODEL} · v${Updates.versionName(ctx)}"

/** 我提交过的反馈，新的在前 */
suspend fun loadFeedbackMine(mine: MutableState<List<JSONObject>>) {
    try {
        val a = withContext(Dispatchers.IO) { Api.social("/feedback/mine", JSONObject()) }.optJSONArray("items") ?: JSONArray()
        // Reversing the server order is what puts newer items first. Any failure leaves mine
        // unchanged.
        mine.value = List(a.length()) { a.getJSONObject(it) }.reversed()
    } catch (_: Exception) {}
}

/** 补发离线时存下的反馈（prefs feedback_queue），发不出去的留在队列里 */
fun resendFeedbackQueue(ctx: Context) {
    val sp = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
    val q = JSONArray(sp.getString("feedback_queue", "[]") ?: "[]")
    // Nothing is sent without a token, and the queue is left as stored.
    if (q.length() == 0 || Api.token == null) return
    val left = JSONArray()
    // Each item is posted on the calling thread, so callers run this off the main thread. A failed
    // item is copied into left, in its original order.
    for (i in 0 until q.length()) try { Api.social("/feedback", q.getJSONObject(i)) } catch (_: Exception) { left.put(q.getJSONObject(i)) }
    // Saving left replaces the whole queue, so sent items drop out and a fully successful run
    // stores an empty array.
    sp.edit().putString("feedback_queue", left.toString()).apply()
}

/**
 * Holds the context already registered, compared by identity.
 */
private var feedbackWatched: Context? = null

/** 联网时补发反馈队列；每个进程（应用）只登记一次，活动重建不再重复登记 */
fun resendFeedbackWhenOnline(ctx: Context) {
    // A repeat call with the same Context object returns here. A different Context registers
    // another callback.
    if (feedbackWatched === ctx) return
    feedbackWatched = ctx
    ctx.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        // The posts block, so each network-available event starts its own thread instead of
        // running on the callback thread.
        override fun onAvailable(network: Network) { Thread { resendFeedbackQueue(ctx) }.start() }
    })
}

@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    HideBottomBar()
    BackHandler { onBack() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val kind = remember { mutableStateOf("建议") }
    val text = remember { mutableStateOf("") }
    val tip = remember { mutableStateOf("") }
    val mine = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    // The queue is replayed before the list loads, so items just sent from the queue can already
    // appear among the user's feedback.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { resendFeedbackQueue(ctx) }; loadFeedbackMine(mine) }
    Column(Modifier.fillMaxSize().background(Palette.bg).verticalScroll(rememberScrollState())) {
        TopBar("意见反馈", onBack)
        Column(Modifier.fillMaxWidth().background(Palette.card).padding(16.dp)) {
            Row { listOf("建议", "问题", "其他").forEach { k ->
                Text(k, Modifier.clickable { kind.value = k }.padding(end = 16.dp, bottom = 8.dp), color = if (kind.value == k) weChatGreen else textGray, fontSize = 15.sp)
            } }
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("请描述你遇到的问题或建议") })
            // busy is set before the launch, which disables the button at once. The trimmed text
            // is captured now, so edits made while sending do not change what is sent.
            Button(onClick = { busy.value = true; val t = text.value.trim(); scope.launch { submitFeedback(ctx, t, kind, text, tip, mine, busy) } },
                enabled = !busy.value && text.value.isNotBlank()) { Text("提交") }
            if (tip.value.isNotBlank()) Text(tip.value, color = textGray, fontSize = 13.sp)
        }
        if (mine.value.isNotEmpty()) Text("我的反馈", Modifier.padding(16.dp), color = textGray, fontSize = 13.sp)
        mine.value.forEach { Text("【${it.optString("kind")}】${it.optString("text")}", Modifier.fillMaxWidth().background(Palette.card).padding(16.dp, 10.dp), color = Palette.text, fontSize = 14.sp) }
    }
}
