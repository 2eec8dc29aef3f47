/*
 * Renders a full-screen search dialog that searches stored conversations and the friend list as
 * the user types, and opens a room when a result is tapped. The query text lives in one state
 * holder: the text field writes it, and two effects and one remembered filter read it. The keyed
 * effect waits 160 ms and then runs `searchHits` on the IO dispatcher. Friends are loaded once on
 * IO and filtered in memory on each query change. The result list groups hits by `SearchKind` into
 * sections, each with its own key prefix, and ends with the friend matches and a "searching" row
 * while a search is pending.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 全局搜索弹层：输入关键字检索对话记录与联系人，点击结果打开对应房间。
 */
@Composable
fun GlobalSearchScreen(onOpenRoom: (String, String) -> Unit, onClose: () -> Unit) {
    HideBottomBar()
    // Both the system back press, through this handler and the dialog's `dismissOnBackPress`, and
    // the two close buttons end in `onClose`, so the caller alone decides how the screen goes
    // away.
    BackHandler { onClose() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state object `q` is kept apart from the delegated `query` so the same holder can be
    // handed to `QueryUpdater` and `ClearQueryAction`, while the rest of the screen reads `query`
    // directly.
    val q = remember { mutableStateOf("") }; var query by q
    var hits by remember { mutableStateOf<List<SearchHit>>(emptyList()) }
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // `Store.init(ctx)` runs before `loadFriends()` in the same coroutine, so the friend load
    // always starts after init returns. The list is loaded only once, because the effect is keyed
    // on `Unit`.
    LaunchedEffect(Unit) { Store.init(ctx); friends = withContext(Dispatchers.IO) { loadFriends() } }
    // 输入即搜，160ms 防抖 + 关键字为空时清空。
    LaunchedEffect(query) {
        // A blank query returns before the delay, so clearing the field empties results at once
        // with no search call. For example, "   " is blank and gives no hits.
        if (query.isBlank()) { hits = emptyList(); searching = false; return@LaunchedEffect }
        searching = true
        // Each change of `query` cancels the running effect and starts a new one, so this delay
        // works as a debounce. If "a" then "ab" are typed within 160 ms, only "ab" reaches
        // `searchHits`. Until the new result arrives, the previous `hits` stay on screen.
        kotlinx.coroutines.delay(160)
        // If the query changes while this IO call is running, the coroutine is cancelled. Its
        // result is then never written, so stale hits cannot overwrite newer ones.
        hits = withContext(Dispatchers.IO) { searchHits(query) }
        searching = false
    }
    // 联系人在 UI 层即时过滤，最多 20 条。
    val friendHits = remember(query, friends) {
        // The filter is remembered against both `query` and `friends`, so it runs again when the
        // friend list finishes loading as well as on each keystroke.
        if (query.isBlank()) emptyList()
        else friends.filter {
            // Matching ignores case on name, remark or rainId, so "li" matches a friend named
            // "Li". Only the first 20 matches, in list order, are kept.
            it.name.contains(query, true) || it.remark.contains(query, true) || it.rainId.contains(query, true)
        }.take(20)
    }
    // 进入页面延迟 180ms 聚焦搜索框并显示键盘。
    val searchFocusRequester = remember { FocusRequester() }
    val keyboardController = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    // The 180 ms wait gives the dialog's text field time to be composed and attached before focus
    // is requested. If the request throws, the screen stays usable and the keyboard simply does
    // not open.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(180)
        try {
            searchFocusRequester.requestFocus()
            keyboardController?.show()
        } catch (e: Exception) {
            // 聚焦失败时忽略
        }
    }
    // 搜索以全屏 Dialog 展示。
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            usePlatformDefaultWidth = false
        )
    ) {
    // `usePlatformDefaultWidth = false` above lets this column's `fillMaxSize` cover the whole
    // window instead of the default dialog width.
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        Row(Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The "‹" glyph and the "取消" text further down both close the screen the same way.
            Text("‹", color = Palette.text, fontSize = 26.sp,
                modifier = Modifier.clickable { onClose() }.padding(horizontal = 10.dp))
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(Palette.cardAlt).padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("⌕", color = TextGray, fontSize = 16.sp); Spacer(Modifier.width(8.dp))
                // FocusRequester 在 LaunchedEffect 里请求焦点后弹出键盘。
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn under the text field in the same Box, and only
                    // while the text is empty. A query of only spaces therefore hides the
                    // placeholder, yet it counts as blank for searching.
                    if (query.isEmpty()) Text("搜索聊天记录、联系人", color = TextGray, fontSize = 15.sp)
                    androidx.compose.foundation.text.BasicTextField(
                        value = query,
                        onValueChange = QueryUpdater(q),
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(color = Palette.text, fontSize = 15.sp),
                        modifier = Modifier.fillMaxWidth().focusRequester(searchFocusRequester)
                    )
                }
                // The clear button is shown for any non-empty text, including whitespace only.
                if (query.isNotEmpty()) {
                    Text("✕", color = TextGray, fontSize = 14.sp,
                        modifier = Modifier.clickable(onClick = ClearQueryAction(q)).padding(4.dp))
                }
            }
            Text("取消", color = TextGray, fontSize = 14.sp,
                modifier = Modifier.clickable { onClose() }.padding(horizontal = 10.dp))
        }
        // 命中按类型分组展示；点击打开房间。
        LazyColumn(Modifier.weight(1f)) {
            // `total` counts message hits and friend matches together. A non-blank query with no
            // hits shows "no match" only once `searching` is false, so no such row flashes during
            // the debounce.
            val total = hits.size + friendHits.size
            if (total == 0) {
                if (query.isBlank()) item { EmptyRow("输入关键字：搜索对话记录、群待办、文件、日期、联系人") }
                else if (!searching) item { EmptyRow("没有匹配的对话 / 联系人") }
            }
            // Each section below repeats the same pattern: it appears only if at least one hit has
            // its kind, and its header shows the count. Keys start with a prefix per kind, so one
            // room can appear in several sections without LazyColumn key clashes. Within a
            // section, keys must still be unique, or LazyColumn throws.
            if (hits.any { it.kind == SearchKind.MSG }) {
                item(key = "h-head:msg") { SectionTitle("对话记录 · ${hits.count { it.kind == SearchKind.MSG }}") }
                // Message rows are keyed by room id plus `msg.seq`, so two hits with the same seq
                // in the same room would collide.
                items(hits.filter { it.kind == SearchKind.MSG }, key = { "hm:${it.room.id}:${it.msg.seq}" }) { h ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenRoom(h.room.id, h.room.name) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A 3×44 dp accent bar, pushed down 4 dp, lines up with the two text lines
                        // beside it.
                        Box(Modifier.padding(top = 4.dp).size(3.dp, 44.dp).background(Palette.accent, RoundedCornerShape(1.dp)))
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text("${h.room.name} · ${fmtTime(h.msg.ts)}", color = TextGray, fontSize = 11.sp)
                            Row(Modifier.fillMaxWidth().padding(top = 2.dp)) {
                                // When the sender name is blank, the raw sender id is shown
                                // instead.
                                Text(h.msg.senderName.ifBlank { h.msg.senderId }, color = Palette.text, fontSize = 12.sp)
                                Spacer(Modifier.width(8.dp))
                                Text(searchPreview(h.msg), color = Palette.text, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                    Divider()
                }
            }
            if (hits.any { it.kind == SearchKind.ROOM }) {
                item(key = "h-head:room") { SectionTitle("群组/会话 · ${hits.count { it.kind == SearchKind.ROOM }}") }
                items(hits.filter { it.kind == SearchKind.ROOM }, key = { "hr:${it.room.id}" }) { h ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenRoom(h.room.id, h.room.name) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The avatar label falls back to the room id when the room name is blank.
                        Avatar(h.room.name.ifBlank { h.room.id }, avatarSeed(null, h.room.id), 36, "🗂")
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(h.room.name, color = Palette.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The subtitle is the hit's text, or the room id when that text is
                            // blank.
                            Text(h.msg.text.ifBlank { h.room.id }, color = TextGray, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Divider()
                }
            }
            if (hits.any { it.kind == SearchKind.FILE }) {
                item(key = "h-head:file") { SectionTitle("文件 · ${hits.count { it.kind == SearchKind.FILE }}") }
                // File keys combine room, event id and `extra`, so several files from one event
                // stay distinct as long as their `extra` values differ.
                items(hits.filter { it.kind == SearchKind.FILE }, key = { "hf:${it.room.id}:${it.msg.eventId}:${it.extra}" }) { h ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenRoom(h.room.id, h.room.name) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("📄", fontSize = 18.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // `extra` holds the file's display name here, and "文件" is shown when
                            // it is blank.
                            Text(h.extra.ifBlank { "文件" }, color = Palette.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${h.room.name} · ${fmtTime(h.msg.ts)}", color = TextGray, fontSize = 11.sp)
                        }
                    }
                    Divider()
                }
            }
            if (hits.any { it.kind == SearchKind.TODO }) {
                item(key = "h-head:todo") { SectionTitle("群待办 · ${hits.count { it.kind == SearchKind.TODO }}") }
                items(hits.filter { it.kind == SearchKind.TODO }, key = { "ht:${it.room.id}:${it.msg.eventId}" }) { h ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenRoom(h.room.id, h.room.name) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("📋", fontSize = 18.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(h.msg.text, color = Palette.text, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text("${h.room.name} · ${h.extra}", color = TextGray, fontSize = 11.sp)
                        }
                    }
                    Divider()
                }
            }
            if (hits.any { it.kind == SearchKind.DOC }) {
                item(key = "h-head:doc") { SectionTitle("文档 · ${hits.count { it.kind == SearchKind.DOC }}") }
                // Document rows are keyed by `extra` alone, so two document hits with the same
                // `extra` cannot be shown together, even from different rooms.
                items(hits.filter { it.kind == SearchKind.DOC }, key = { "hd:${it.extra}" }) { h ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenRoom(h.room.id, h.room.name) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("📑", fontSize = 18.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(h.msg.text, color = Palette.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${h.room.name} · ${h.extra}", color = TextGray, fontSize = 11.sp)
                        }
                        // `Theme.CHEVRON` is passed to `getString`, so it is a string resource id,
                        // resolved on every composition of the row.
                        Text(ctx.getString(Theme.CHEVRON), color = TextGray, fontSize = 22.sp)
                    }
                    Divider()
                }
            }
            if (hits.any { it.kind == SearchKind.CONTACT }) {
                item(key = "h-head:contact") { SectionTitle("名片 · ${hits.count { it.kind == SearchKind.CONTACT }}") }
                // Contact-card hits use `extra` as the card's name line, and as part of the key
                // alongside room and event id.
                items(hits.filter { it.kind == SearchKind.CONTACT }, key = { "hc:${it.room.id}:${it.msg.eventId}:${it.extra}" }) { h ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenRoom(h.room.id, h.room.name) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("👤", fontSize = 18.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(h.extra, color = Palette.text, fontSize = 13.sp)
                            Text("${h.room.name} · ${fmtTime(h.msg.ts)}", color = TextGray, fontSize = 11.sp)
                        }
                        Text(ctx.getString(Theme.CHEVRON), color = TextGray, fontSize = 22.sp)
                    }
                    Divider()
                }
            }
            if (hits.any { it.kind == SearchKind.DATE }) {
                item(key = "h-head:date") { SectionTitle("按日期 · ${hits.count { it.kind == SearchKind.DATE }}") }
                // Date rows are keyed only by `extra`, so each date value can appear once. Tapping
                // one opens `h.room`, like every other hit kind.
                items(hits.filter { it.kind == SearchKind.DATE }, key = { "hdt:${it.extra}" }) { h ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenRoom(h.room.id, h.room.name) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("📅", fontSize = 18.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(h.msg.text, color = Palette.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(ctx.getString(Theme.CHEVRON), color = TextGray, fontSize = 22.sp)
                    }
                    Divider()
                }
            }
            if (friendHits.isNotEmpty()) {
                item(key = "h-head:friends") { SectionTitle("联系人 · ${friendHits.size}") }
                // The key is the friend's id, which the friend list holds once; rainId may be blank.
                items(friendHits, key = { "f:${it.id}" }) { f ->
                    // 打开与该好友的私聊房间（没有就建）
                    Row(Modifier.fillMaxWidth().clickable { scope.launch { FriendChatOpener(f.id, onOpenRoom, mutableStateOf(f.remark), mutableStateOf(f.name))() } }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Friends with a non-blank rainId get the accent color. The others get a
                        // color chosen from their name, so the same name always gets the same
                        // color.
                        Avatar(f.remark.ifBlank { f.name }, if (f.rainId.isNotBlank()) Palette.accent else Palette.avatarPalette(f.name), 36, f.emoji)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(f.remark.ifBlank { f.name }, color = Palette.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The real name appears as a second line only when a remark exists and
                            // differs from it. Otherwise the single line already shows the name.
                            if (f.remark.isNotBlank() && f.remark != f.name)
                                Text(f.name, color = TextGray, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Divider()
                }
            }
            // The "searching" row is added at the end of the list, so earlier hits and friend
            // matches stay visible above it while the new search runs.
            if (searching) item { EmptyRow("搜索中...") }
        }
    }
    }
}

/**
 * Section header shared by every result group, inset 16 dp to line up with the row contents.
 */
@Composable internal fun SectionTitle(title: String) {
    Text(title, color = TextGray, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, bottom = 6.dp))
}
/**
 * Single gray message row, used for the hint, no-match and searching states.
 */
@Composable private fun EmptyRow(t: String) {
    Text(t, color = TextGray, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp))
}

private fun searchPreview(m: HitMsg): String = when (m.msgtype) {
    "rain.contact" -> "[名片] ${m.text}"
    "m.file" -> "[文件] ${m.text}"
    "rain.todo" -> "[群待办] ${m.text}"
    "m.audio" -> "[语音]"
    "m.image" -> "[图片]"
    "m.video" -> "[视频]"
    "m.location" -> "[位置]"
    else -> m.text
}

/** 首页上方搜索入口，点击打开全局搜索。 */
@Composable
fun SearchEntryBar(onClick: () -> Unit) {
    // Modifier order matters here. The outer padding sits on the page background, and clip comes
    // before background and clickable, so both the card color and the touch ripple keep the
    // rounded shape. The inner padding comes last, so it lies inside the tappable area.
    Row(
        Modifier.fillMaxWidth().background(Palette.bg).padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(8.dp)).background(Palette.card)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("⌕", color = TextGray, fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        Text("搜索", color = TextGray, fontSize = 15.sp)
    }
}
