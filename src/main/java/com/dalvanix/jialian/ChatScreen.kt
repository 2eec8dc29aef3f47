/*
 * Shows one room's conversation: stored messages, pending outbox rows, and an input bar whose text
 * is queued to the outbox. A single polling effect refreshes members, messages and read receipts
 * every three seconds, and it restarts when reload is bumped after a send. Before drawing the main
 * layout, the function may return into another screen (sticker manager, nested private chat,
 * listen invite, room info, attach page), and the order of those checks decides which one wins.
 * sendText builds the quote and mention metadata, and PendingRow draws each unsent item with its
 * retry.
 */
package com.dalvanix.jialian

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 会话页：消息列表（历史、已读）+ 输入栏（发件箱发送、草稿、引用、@提及、表情与我的表情） */
@Composable
fun ChatScreen(roomId: String, name: String, onBack: () -> Unit) {
    HideBottomBar()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from Store.messages(roomId, 200), so the list has content before the first poll
    // finishes.
    val msgs = remember { mutableStateListOf<ChatMsg>().apply { addAll(Store.messages(roomId, 200)) } }
    val input = remember { mutableStateOf(loadDraft(ctx, roomId)) }
    val replyTo = remember { mutableStateOf<ChatMsg?>(null) }
    val panel = remember { mutableIntStateOf(0) } // 0 无，1 表情面板，2 我的表情管理
    val historyLimit = remember { mutableIntStateOf(100) }
    // Set to historyLimit after every successful load. Both values are passed to loadChatMessages.
    val loadedLimit = remember { mutableIntStateOf(0) }
    val groupNames = remember { mutableStateOf(mapOf<String, String>()) }
    // This first guess comes from the stored room kind. Each poll recomputes it using the member
    // count.
    val isGroupRoom = remember { mutableStateOf(RoomKind.stored(roomId) == RoomKind.GROUP) }
    val readMap = remember { mutableStateOf(mapOf<String, Long>()) }
    val msgMenu = remember { mutableStateOf<ChatMsg?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Recomputed only when Outbox.version changes, so pending rows update when the outbox does.
    val pending = remember(Outbox.version.intValue) { Outbox.pendingFor(ctx, roomId) }
    val list = rememberLazyListState()
    // 离开时把没发出的输入存为草稿
    DisposableEffect(roomId) { onDispose { saveDraft(ctx, roomId, input.value) } }
    // Bumping reload cancels the running loop and starts a fresh one at once, so a send refreshes
    // the list without waiting for the 3-second delay.
    LaunchedEffect(roomId, reload.intValue) {
        while (true) {
            try {
                groupNames.value = withContext(Dispatchers.IO) { Api.members(roomId) }
                // A room counts as a group if it is stored as one or has more than two members.
                // For example, a room stored as single with 3 members still shows as a group.
                isGroupRoom.value = RoomKind.stored(roomId) == RoomKind.GROUP || groupNames.value.size > 2
                val items = withContext(Dispatchers.IO) { loadChatMessages(msgs, roomId, ctx, historyLimit, loadedLimit, groupNames) }
                loadedLimit.intValue = historyLimit.intValue
                // The list is replaced only when the content differs, which avoids a jump on every
                // poll. maxOf keeps the scroll target at 0 for an empty list instead of -1.
                if (items != msgs.toList()) { msgs.clear(); msgs.addAll(items); list.scrollToItem(maxOf(0, msgs.size - 1)) }
                // The fetched list is written back to the store on every pass, whether or not it
                // changed.
                withContext(Dispatchers.IO) { Store.save(roomId, items) }
                // A response without "reads" falls back to an empty object, which leaves readMap
                // empty.
                val reads = withContext(Dispatchers.IO) { fetchReads(roomId) }.optJSONObject("reads") ?: JSONObject()
                readMap.value = reads.keys().asSequence().associateWith { reads.optLong(it) }
            } catch (e: Exception) { Api.noteError("chat ${e.message}") }
            delay(3_000)
        }
    }
    // The sticker manager replaces the whole screen. Leaving it reopens the emoji panel (value 1),
    // not the bare input.
    if (panel.intValue == 2) { StickerManagerScreen { panel.intValue = 1 }; return }
    // 群信息页（顶栏“…”）及从中打开的私聊
    val info = remember { mutableStateOf(false) }
    val pickCall = remember { mutableStateOf(false) }
    val dm = remember { mutableStateOf<Pair<String, String>?>(null) }
    // A private chat opened from room info or a contact page is a nested ChatScreen. Its back
    // action clears dm and returns here.
    dm.value?.let { (r, n) -> ChatScreen(r, n) { dm.value = null }; return }
    // While a listen invite is set, the listen screen takes over this conversation.
    JoinListen.invite.value?.let { ListenScreen(it.roomId, it.title, it.url, 0L, true, it.isHost, ClearJoinMessage); return }
    // RoomInfoScreen receives both its own close action and this screen's onBack. Picking a member
    // there opens the nested chat.
    if (info.value) { RoomInfoScreen(roomId, { info.value = false }, onBack) { r, n -> dm.value = r to n }; return }
    // ＋面板、按住说话；全屏页：相册 "album"、选名片 "cards"、名片页 "card:<id>"（点名片消息）
    val attach = remember { mutableStateOf(false) }; val voice = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf<String?>(null) }
    // When a contact page opens a room, page is cleared and dm is set, so that room shows as a
    // nested chat.
    if (page.value != null) { ChatAttachPage(roomId, page, scope) { r, n -> page.value = null; dm.value = r to n }; return }
    val doneTodos = msgs.filter { it.msgtype == "rain.todo" && it.text.startsWith("[完成]") }.map { it.text.removePrefix("[完成]").trim() }
    // Registered only when no early return happened, so each of those screens handles back itself.
    BackHandler(onBack = onBack)
    // 多选（picked 为选中的消息 id）与待转发的消息
    val multi = remember { mutableStateOf(false) }; val picked = remember { mutableStateListOf<String>() }
    val forward = remember { mutableStateOf<List<ChatMsg>?>(null) }
    // Builds the per-row renderer once per composition. It is called with the item scope and index
    // for each message below.
    val item = ChatMessageItem(msgs, HashSet(doneTodos), msgs, isGroupRoom, groupNames, remember { mutableStateOf(true) },
        picked, ctx, multi, page, msgMenu, roomId, readMap)
    // 设置里选的聊天背景图（prefs chatbg），铺在消息列表下面
    val bg = produceState<android.graphics.Bitmap?>(null, AppSettings.chatBg.value) { value = AppSettings.chatBg.value?.let { withContext(Dispatchers.IO) { Gallery.thumb(ctx, android.net.Uri.parse(it), 1280) } } }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar(name, onBack) {
            if (isGroupRoom.value) Text("…", Modifier.clickable(onClick = ShowInfoEnabler(info)).padding(horizontal = 16.dp), color = Palette.text, fontSize = 20.sp)
            else Text("📞", Modifier.clickable { pickCall.value = true }.padding(horizontal = 16.dp), fontSize = 18.sp)
        }
        CallTypePicker(roomId, name, pickCall)
        LiveLocationBar(roomId)
        // weight(1f) gives the list all the height left over. The background is painted before the
        // horizontal padding, so it covers the full width.
        LazyColumn(Modifier.weight(1f).then(bg.value?.let { Modifier.paint(BitmapPainter(it.asImageBitmap()), contentScale = ContentScale.Crop) } ?: Modifier).padding(horizontal = 10.dp), state = list) {
            items(msgs.size) { item(this, it) }
            // Unsent outbox items come after the stored messages, at the bottom of the list.
            items(pending.size) { PendingRow(pending[it], ctx, scope) }
        }
        replyTo.value?.let { r ->
            Row(Modifier.fillMaxWidth().background(Palette.inputBar).padding(horizontal = 12.dp, vertical = 6.dp)) {
                // The sender label uses the member name if one is known, otherwise the bare id.
                // For example, "@bob:host" becomes "bob".
                Text("引用 ${groupNames.value[r.sender] ?: r.sender.substringBefore(":").removePrefix("@")}：${r.text}", Modifier.weight(1f), color = textGray, fontSize = 13.sp, maxLines = 1)
                Text("✕", color = textGray, modifier = Modifier.clickable { replyTo.value = null }.padding(horizontal = 6.dp))
            }
        }
        // 群聊里输入 @ 时列出成员供选择
        if (isGroupRoom.value && input.value.endsWith("@")) { val es = groupNames.value.entries.filter { it.key != Api.userId }
            LazyRow(Modifier.fillMaxWidth().background(Palette.card).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(es.size) { ChatItemContent(it, es, input) } } }
        if (multi.value) Row(Modifier.fillMaxWidth().background(Palette.inputBar).padding(16.dp)) {
            Text("取消", color = Palette.text, modifier = Modifier.clickable { multi.value = false; picked.clear() })
            Spacer(Modifier.weight(1f))
            // Filling forward with the picked messages opens the room chooser dialog at the end of
            // this function.
            Text("转发 ${picked.size} 条", color = weChatGreen, modifier = Modifier.clickable { forward.value = msgs.filter(PickedMessageFilter(picked)) })
        }
        // 点按输入框（按下后松开）时请求软键盘
        val inputTaps = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
        val rootView = androidx.compose.ui.platform.LocalView.current
        LaunchedEffect(inputTaps) { inputTaps.interactions.collect(PressReleaseKeyboardCollector(ctx, rootView)) }
        Row(Modifier.fillMaxWidth().background(Palette.inputBar).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Toggles between voice and text input, and draws the matching icon.
            Canvas(Modifier.padding(end = 6.dp).size(28.dp).clickable { voice.value = !voice.value }, if (voice.value) "键盘" else "语音", if (voice.value) KeyboardIconDrawer else MicIconDrawer)
            if (voice.value) ChatVoiceInput(roomId, Modifier.weight(1f)) else BasicTextField(input.value, { input.value = it }, Modifier.weight(1f).clip(RoundedCornerShape(4.dp)).background(Palette.inputField).padding(10.dp),
                textStyle = TextStyle(color = Palette.text, fontSize = 16.sp), interactionSource = inputTaps)
            // 1 - value flips between 0 and 1. Value 2 never shows here because of the early
            // return above.
            Text("😊", fontSize = 24.sp, modifier = Modifier.clickable { panel.intValue = 1 - panel.intValue }.padding(horizontal = 8.dp))
            Text("＋", fontSize = 26.sp, color = Palette.text, modifier = Modifier.clickable { attach.value = !attach.value }.padding(end = 8.dp))
            Text("发送", color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp, modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(weChatGreen)
                .clickable { sendText(ctx, roomId, input, replyTo, groupNames.value); scope.launch { chatOutboxPump(ctx); reload.intValue++ } }.padding(horizontal = 14.dp, vertical = 8.dp))
        }
        if (panel.intValue == 1) {
            Text("管理我的表情", color = Palette.blueBright, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().background(Palette.inputBar)
                .clickable { panel.intValue = 2 }.padding(horizontal = 16.dp, vertical = 4.dp))
            EmojiPanel(ctx, onEmoji = { input.value += it }, onSticker = { b ->
                Outbox.enqueueMedia(ctx, roomId, "image", b, "image/png"); scope.launch { chatOutboxPump(ctx) }
            })
        }
        // Composed last in the column, so the panel opens below the input bar.
        ChatAttach(roomId, attach, page)
    }
    // The first argument of each MsgAction is a number passed with the action; their order in the
    // list is the order given here.
    msgMenu.value?.let { m ->
        val close = { msgMenu.value = null }
        MsgMenuOverlay(listOfNotNull(
            MsgAction(0, "复制") { copyText(ctx, m.text); RainToast.success(ctx, "已复制"); close() },
            MsgAction(1, "转发") { forward.value = listOf(m); close() },
            MsgAction(2, "收藏") { addFavorite(ctx, m.sender, m.text, m.url, ""); RainToast.success(ctx, "已收藏"); close() },
            // 自己的消息；群里管理员也可撤回别人的（服务器按权限裁决）
            if (m.mine || isGroupRoom.value) MsgAction(6, "撤回", danger = true) { close(); scope.launch { recallMessage(ctx, msgs, roomId, m) } } else null,
            MsgAction(7, "引用") { replyTo.value = m; close() },
            MsgAction(5, "提醒") { addReminder(ctx, roomId, m.text); RainToast.success(ctx, "一小时后提醒你"); close() },
            MsgAction(3, "多选") { multi.value = true; picked.add(m.id); close() },
        ), close)
    }
    forward.value?.let { list ->
        val rooms = remember { mutableStateListOf<RoomItem>() }
        // Rooms load once when the dialog opens. A failure gives an empty list, and the current
        // room is excluded.
        LaunchedEffect(Unit) { rooms.addAll(withContext(Dispatchers.IO) { runCatching { loadRooms(ctx.getSharedPreferences("rain", android.content.Context.MODE_PRIVATE)) }.getOrDefault(emptyList()) }.filter { it.id != roomId }) }
        ForwardDialog(rooms, { forward.value = null }) { r ->
            forward.value = null; multi.value = false; picked.clear()
            scope.launch { forwardMessages(ctx, list, r) }
        }
    }
}

/** 把输入排进发件箱：带上引用的原文与被 @ 的成员，清空输入、引用和草稿 */
private fun sendText(ctx: android.content.Context, roomId: String, input: androidx.compose.runtime.MutableState<String>,
                     replyTo: androidx.compose.runtime.MutableState<ChatMsg?>, names: Map<String, String>) {
    val text = input.value.trim()
    // Blank input returns early, which keeps the quote and the draft.
    if (text.isEmpty()) return
    val meta = JSONObject()
    // The quote carries the original sender and text under rain_quote.
    replyTo.value?.let { meta.put("rain_quote", JSONObject().put("sender", it.sender).put("text", it.text)) }
    // Matching is by "@name" appearing in the text, and the current user is excluded. For example,
    // with {"@a:host" to "Ann"} and text "hi @Ann", at is {"@a:host"}, and the id written below is
    // "a".
    val at = names.filter { (uid, n) -> uid != Api.userId && text.contains("@$n") }.keys
    // 被 @ 的人写本地名（SyncService.checkMentions 按本地名比对）
    if (at.isNotEmpty()) meta.put("rain_mentions", JSONArray(at.map { it.substringBefore(":").removePrefix("@") }))
    // Metadata with no keys is sent as an empty string rather than "{}".
    Outbox.enqueue(ctx, roomId, "text", text, meta = if (meta.length() > 0) meta.toString() else "")
    // The input, the quote and the stored draft are cleared only after the message is queued.
    input.value = ""; replyTo.value = null; clearDraft(ctx, roomId)
}

/** 发件箱里还没发出的一条：发送中，或发送失败（点一下重试） */
@Composable
private fun PendingRow(p: OutMsg, ctx: android.content.Context, scope: kotlinx.coroutines.CoroutineScope) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        // Only failed items are tappable, and a tap hands the item to the retry action.
        if (p.failed) Text("发送失败，点击重试", color = dangerRed, fontSize = 12.sp, modifier = Modifier.clickable(onClick = RetryFailedMessage(p, ctx, scope)).padding(6.dp))
        else Text("发送中…", color = textGray, fontSize = 12.sp, modifier = Modifier.padding(6.dp))
        Box(Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(6.dp)).background(Palette.bubbleMine).padding(horizontal = 12.dp, vertical = 10.dp)) {
            // A blank body is shown as [图片].
            Text(p.body.ifBlank { "[图片]" }, color = Palette.text, fontSize = 16.sp)
        }
        // Leaves a 48dp gap on the right of each row.
        Spacer(Modifier.padding(end = 48.dp))
    }
}
