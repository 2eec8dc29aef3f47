/*
 * Builds the Compose screens for finding and adding contacts: a classifier for scanned text, a
 * user card with a friend-request dialog, an add-friend search page, a list of incoming friend
 * requests, and an invite-code page. Each screen hides the bottom bar, sends system back to its
 * onBack, and keeps its data in remembered state. Coroutines from rememberCoroutineScope fill that
 * state from Api or FriendApi. The add-friend page hands its state cells to file-level helpers, so
 * doSearch writes the busy, error, hit and searched values the page redraws from. Search hits and
 * request rows open the card screen through onOpenCard, and the card opens a chat through onChat.
 */
package com.dalvanix.jialian

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the JSON object, serialized to a string, as the body of a POST through Api.call.
 * inviteReload is the caller in this file.
 */
internal fun api(path: String, body: JSONObject) = Api.call("POST", path, body.toString())

/**
 * Sorts scanned or pasted text into a (kind, value) pair: "user", "room", "url" or "text".
 * Prefixes are checked in order and the first match decides the kind.
 */
fun parseScan(raw: String): Pair<String, String> {
    val s = raw.trim()
    // For "rain:add:@Alice01:srv?x=1" the prefix is dropped, then the "?" and "&" tails, then the
    // ":" tail and the "@", leaving "Alice01". It is lowercased to "alice01", which passes the
    // 4–15 alphanumeric check, so the result is ("user", "alice01").
    if (s.startsWith("rain:add:")) {
        var u = s.removePrefix("rain:add:").trim().substringBefore("?").substringBefore("&")
        if (u.startsWith("@")) u = u.substringBefore(":").removePrefix("@")
        val uu = u.lowercase()
        // A rain:add payload that fails the check does not fall through to the later rules. It
        // returns the untrimmed raw input as "text".
        return if (uu.matches(Regex("^[a-z0-9]{4,15}$"))) "user" to uu else "text" to raw
    }
    // The room id is only trimmed, never validated. "rain:room:" alone gives ("room", "").
    if (s.startsWith("rain:room:")) return "room" to s.removePrefix("rain:room:").trim()
    if (s.startsWith("http://") || s.startsWith("https://")) return "url" to s
    // A bare id gets the same cleanup as the rain:add case except for the "&" cut. "Bob12?ref=x"
    // becomes ("user", "bob12"), while "abc" has only 3 characters and stays ("text", "abc").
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
    // Runs again whenever uid changes. A failed friendStatus call is swallowed and leaves isFriend
    // false, so the card still loads and offers adding instead of chatting.
    LaunchedEffect(uid) {
        try {
            val c = withContext(Dispatchers.IO) { Api.profileByRain(uid) }
            try { val st = withContext(Dispatchers.IO) { Api.friendStatus(uid) }; isFriend = st.optBoolean("mutual", false) } catch (_: Exception) {}
            // A response without an id counts as a failed lookup. Its "error" field, or a default,
            // is shown in place of the card.
            if (c.optString("id").isBlank()) { err = c.optString("error", "加载失败") } else {
                // The greeting is prefilled with the display name. A null or blank name falls back
                // to myId.
                card = c; hello = "我是 ${Api.displayName?.ifBlank { null } ?: myId}"
            }
        } catch (e: Exception) { err = e.message?.ifBlank { "网络错误，请重试" } ?: "网络错误，请重试" }
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("详细资料", onBack)
        val c = card
        // Until card is set, one Text shows either the loading label or the error once err is
        // non-blank.
        if (c == null) Text(if (err.isBlank()) "加载中…" else err, Modifier.padding(20.dp), color = Palette.sub, fontSize = 14.sp)
        else {
            // The nickname falls back to the requested uid, and so does the id line below it.
            val name = c.optString("nickname", uid)
            Row(Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 16.dp, vertical = 18.dp), verticalAlignment = Alignment.Top) {
                Avatar(name, 62, uid); Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(name, color = Palette.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp)); Text("rain 号：${c.optString("id", uid)}", color = Palette.sub, fontSize = 14.sp)
                    // Gender and region are joined with " · " after blank parts are dropped. Two
                    // blanks leave the line out entirely.
                    val gr = listOf(c.optString("gender"), c.optString("region")).filter { it.isNotBlank() }.joinToString(" · ")
                    if (gr.isNotBlank()) { Spacer(Modifier.height(3.dp)); Text(gr, color = Palette.sub, fontSize = 14.sp) }
                    val sEmoji = c.optString("statusEmoji"); val sText = c.optString("statusText"); val sTs = c.optLong("statusTs")
                    if (sEmoji.isNotBlank() || sText.isNotBlank()) {
                        // statusTs is compared in seconds against the current time in seconds, and
                        // the status shows for 86400 seconds after it is set. An age of 50,000
                        // seconds shows it, 90,000 hides it, and a statusTs of 0 always hides it.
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
        // While a request is in flight the dialog cannot be dismissed by tapping outside or by
        // Cancel, so the result always lands in an open dialog.
        AlertDialog(onDismissRequest = { if (!sending) showHello = false }, confirmButton = {
            Text(if (sending) "发送中…" else "发送", modifier = Modifier.clickable {
                // The sending flag blocks a second tap from sending a duplicate request. The
                // finally block clears it whether the call succeeds or fails.
                if (sending) return@clickable
                sending = true
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { Api.addFriendByRain(uid, hello) }
                        RainToast.success(ctx, "已发送招呼，等对方通过", Toast.LENGTH_LONG); showHello = false
                    } catch (e: Exception) {
                        val em = e.message ?: ""
                        // An error message containing "yet" or "consumed" (any case) is handled as
                        // a non-failure. The user is pointed to the invite-code flow and the
                        // dialog closes. Any other error keeps the dialog open for a retry.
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

@Composable
fun AddFriendScreen(myId: String, onBack: () -> Unit, onOpenCard: (String) -> Unit) {
    HideBottomBar(); BackHandler(onBack = { onBack() })
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects, not delegated vars, so the file-level doSearch can
    // read and write the same cells the page draws from.
    val q = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val hit = remember { mutableStateOf<JSONObject?>(null) }
    val searched = remember { mutableStateOf(false) }

    // The search itself runs in the file-level doSearch; it sets searched when a search starts, so the hint hides then.
    fun doSearch() = doSearch(scope, busy, q, err, hit, searched)

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("添加朋友", onBack = onBack)
        Row(Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(6.dp)).background(Palette.cardAlt), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(10.dp))
                Text("🔍", fontSize = 14.sp)
                Spacer(Modifier.width(6.dp))
                // Input is capped at 20 characters. Every edit clears hit, err and searched, so a
                // result or error never stays next to a query it does not belong to.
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
                    // The clear button resets the same four cells as typing does, which brings the
                    // hint text back.
                    Text("✕", color = Palette.sub, fontSize = 14.sp, modifier = Modifier.clickable { q.value = ""; hit.value = null; err.value = ""; searched.value = false }.padding(horizontal = 10.dp))
                }
                Spacer(Modifier.width(4.dp))
            }
        }

        // The search row only shows while there is a query and no hit. Tapping it during a search
        // does nothing, because doSearch returns early while busy is set.
        if (!q.value.isBlank() && hit.value == null) {
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth().background(Palette.card).clickable { doSearch() }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("🔍", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Text(if (busy.value) "搜索中…" else "搜索: ${q.value.trim()}", color = if (busy.value) Palette.sub else linkBlue, fontSize = 15.sp)
            }
        }

        if (err.value.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(err.value, color = dangerRed, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().background(Palette.card).padding(16.dp))
        }

        hit.value?.let { found ->
            Spacer(Modifier.height(10.dp))
            // The whole row and its "添加" button both open the card by the hit's id. Adding is done
            // from the card screen, not here.
            Row(Modifier.fillMaxWidth().background(Palette.card).clickable { onOpenCard(found.optString("id")) }.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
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
        // Copies myId to the clipboard as plain text labelled "rain".
        Row(Modifier.fillMaxWidth().background(Palette.card).clickable {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("rain", myId))
            RainToast.success(context, "已复制 rain 号")
        }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("我的 rain 号", color = Palette.text, fontSize = 17.sp)
            Spacer(Modifier.weight(1f))
            Text(myId, color = Palette.sub, fontSize = 15.sp)
            Spacer(Modifier.width(8.dp))
            Text("复制", color = linkBlue, fontSize = 14.sp)
        }

        // searched is set when a search starts and cleared by any edit, so the hint shows only
        // before the first search on the current text.
        if (!searched.value) {
            Spacer(Modifier.height(18.dp))
            Text("可以通过 rain 号或手机号找到家人朋友", color = Palette.sub, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}

// The add-friend search: reads and writes the state cells of the add-friend screen and runs the
// user lookup (/user/search) in a coroutine.
private fun setError(state: MutableState<String>, s: String) { state.value = s }

private fun setHit(state: MutableState<JSONObject?>, obj: JSONObject?) { state.value = obj }

/**
 * The query is passed to addFriendSearchRequest inside a new state cell created on each call.
 */
private suspend fun doRequest(phone: Boolean, q: String) = addFriendSearchRequest(phone, mutableStateOf(q))

/**
 * Call only from the main thread with a scope whose dispatcher is the UI one, such as the page's
 * rememberCoroutineScope. The state writes after withContext run back on that scope's dispatcher,
 * not on the IO pool.
 */
private fun doSearch(
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    error: MutableState<String>,
    hit: MutableState<JSONObject?>,
    searched: MutableState<Boolean>
) {
    // This guard drops re-entrant taps and blank queries, so at most one search per page runs at a
    // time.
    if (isSearching(searching) || getQuery(query).isBlank()) return
    setError(error, "")
    setHit(hit, null)
    // busy and searched are set before the coroutine starts, so the next frame already shows
    // "搜索中…" and hides the hint.
    setSearching(searching, true)
    setSearched(searched, true)
    scope.launch {
        try {
            val q = getQuery(query).trim()
            // Queries shaped like an 11-digit mobile number are looked up as phone numbers
            val isPhone = q.matches(Regex("^1[3-9]\\d{9}$"))
            val result = withContext(Dispatchers.IO) { doRequest(isPhone, getQuery(query)) }
            // A response with a blank id is treated as not found. Its "error" field, or "该用户不存在",
            // becomes the message.
            if (result.optString("id").isBlank()) setError(error, result.optString("error", "该用户不存在"))
            else setHit(hit, result)
        } catch (e: Exception) {
            // A null or blank exception message falls back to the network-error text.
            setError(error, e.message.orEmpty().ifBlank { "网络错误，请重试" })
        } finally {
            // busy is cleared in finally, so a thrown request still re-enables the search row.
            setSearching(searching, false)
        }
    }
}

/**
 * Thin accessors over the page's state cells, so the search code reads and writes state only
 * through these functions.
 */
private fun getQuery(state: MutableState<String>): String = state.value

private fun isSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

private fun getError(state: MutableState<String>): String = state.value

private fun getHit(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun isSearched(state: MutableState<Boolean>): Boolean = state.value
private fun setSearched(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

@Composable
fun NewFriendsScreen(myId: String, onBack: () -> Unit, onOpenCard: (String) -> Unit) {
    HideBottomBar()
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // Each cell is held both as a MutableState for the helpers and through a delegate for reading
    // here. Writes made by the helpers recompose this screen.
    val itemsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; val items by itemsState
    val loadingState = remember { mutableStateOf(true) }; val loading by loadingState
    suspend fun reload() = newFriendsReload(loadingState, myId, itemsState)
    // Loads the request list once per myId through newFriendsReload, which is given the same
    // loading and items cells.
    LaunchedEffect(myId) { reload() }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("新的朋友", onBack)
        // Loading is checked first, so the list is replaced by the loading label whenever
        // loadingState is true, even if items already has entries.
        when {
            loading -> Text("加载中…", color = Color(0xFF8A8A8A), modifier = Modifier.padding(20.dp), fontSize = 14.sp)
            items.isEmpty() -> Column(Modifier.fillMaxWidth().padding(top = 100.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("没有新的朋友申请", color = Color(0xFF8A8A8A), fontSize = 15.sp) }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(items) { item ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The avatar uses the "avatar" field, then "name", then "?". The name line
                        // below falls back to "?".
                        Avatar(item.optString("avatar", item.optString("name", "?")), 48)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(item.optString("name", "?"), color = Palette.title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            Text("请求添加你为好友", color = Palette.hint, fontSize = 13.sp)
                        }
                        Row {
                            // The look, reject and accept actions each get this row's item. Reject
                            // and accept also get myId and the shared loading and items cells.
                            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Palette.chip).clickable(onClick = OpenCardAction(onOpenCard, item)).padding(horizontal = 12.dp, vertical = 6.dp)) { Text("看看", color = Palette.hint, fontSize = 13.sp) }
                            Spacer(Modifier.width(6.dp))
                            // A failed reject is ignored and skips the reload.
                            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Palette.chip).clickable { scope.launch { RejectFriendTask(myId, item, loadingState, itemsState).execute() } }.padding(horizontal = 12.dp, vertical = 6.dp)) { Text("忽略", color = Palette.hint, fontSize = 13.sp) }
                            Spacer(Modifier.width(6.dp))
                            // Same flow as reject: a failed accept leaves the list as it was.
                            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Palette.chipStrong).clickable(onClick = AcceptFriendAction(scope, myId, item, loadingState, itemsState)).padding(horizontal = 12.dp, vertical = 6.dp)) { Text("通过", color = Palette.chipStrongText, fontSize = 13.sp) }
                        }
                    }
                }
            }
        }
    }
}

// Invite page: a button that generates a new invite code and the list of codes already made.
@Composable
fun InviteScreen(myId: String, onBack: () -> Unit) {
    HideBottomBar(); BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var codes by remember { mutableStateOf<List<String>>(emptyList()) }
    var generating by remember { mutableStateOf(false) }
    var tip by remember { mutableStateOf("") }

    // FriendApi.myInvites returns a raw body. The exact sentinel string and any parse failure both
    // give an empty list. Otherwise the "codes" array's primitive contents become the list, and a
    // missing array also gives an empty list.
    suspend fun reload() { val body = FriendApi.myInvites(myId)
        codes = try { if (body == "公网403不让看") emptyList() else Json.parseToJsonElement(body).jsonObject["codes"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList() } catch (e: Exception) { emptyList() } }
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
                    // The generating flag blocks repeat taps while a request runs. tip is cleared
                    // so an earlier failure message goes away.
                    if (generating) return@clickable
                    generating = true; tip = ""
                    scope.launch {
                        // Asks for one new code, then reads the body as JSON. Text that is not
                        // JSON becomes null and is reported as a failure.
                        val body = FriendApi.generateInvite(myId, 1)
                        val j = try { Json.parseToJsonElement(body).jsonObject } catch (e: Exception) { null }
                        // Only an "ok" field that reads as boolean true counts as success. Success
                        // reloads the list rather than adding the new code locally.
                        if (j?.get("ok")?.jsonPrimitive?.booleanOrNull == true) reload()
                        else tip = "生成失败（可能被公网拦截），检查一下网络"
                        // Reset after either outcome so the button can be used again.
                        generating = false
                    }
                }.padding(horizontal = 26.dp, vertical = 11.dp)) {
                Text(if (generating) "生成中…" else "生成邀请码", color = Color.White, fontSize = 15.sp)
            }
            if (tip.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(tip, color = dangerRed, fontSize = 12.sp) }
        }
        Spacer(Modifier.height(10.dp))
        Column(modifier = Modifier.fillMaxWidth().background(Palette.card)) {
            Text("我的邀请码", modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 6.dp), color = Color(0xFF8A8A8A), fontSize = 12.sp)
            if (codes.isEmpty()) Text("还没有邀请码", modifier = Modifier.padding(20.dp), color = Color(0xFF8A8A8A), fontSize = 14.sp)
            else codes.forEach { code ->
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(code, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = WeChatGreen)
                    Spacer(Modifier.weight(1f))
                    Text("复制", color = linkBlue, fontSize = 14.sp, modifier = Modifier.clickable {
                        // Clipboard failures are swallowed, so a failed copy shows no toast and no
                        // error.
                        try { val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("rain", code))
                            RainToast.success(context, "已复制") } catch (e: Exception) {}
                    })
                }
                // A thin divider follows each code, including the last one.
                Box(modifier = Modifier.fillMaxWidth().padding(start = 20.dp).height(0.6.dp).background(Color(0xFFEDEDED)))
            }
        }
        Spacer(Modifier.height(14.dp))
        Text("新用户注册时填写这个码即可加入 rain", modifier = Modifier.padding(horizontal = 20.dp),
            color = Color(0xFF8A8A8A), fontSize = 12.sp)
    }
}

// Reloads the invite codes of the given user into the state; failures leave the state unchanged.
internal suspend fun inviteReload(myId: String, state: MutableState<List<String>>) {
    // Posts {"id": myId} off the main thread and expects an object with a "codes" array of
    // objects.
    try {
        val o = withContext(Dispatchers.IO) { api("/invite/mine", JSONObject().put("id", myId)) }
        // A response without a "codes" array throws nothing. It maps to an empty list and clears
        // the state.
        val arr = o.optJSONArray("codes") ?: JSONArray()
        // {"codes":[{"code":"A1"},{"code":"B2"}]} gives ["A1","B2"], and an entry without "code"
        // gives "". An entry that is not an object makes getJSONObject throw, which is caught
        // before the state is written.
        state.value = (0 until arr.length()).map { arr.getJSONObject(it).optString("code") }
    } catch (e: Exception) {}
}
