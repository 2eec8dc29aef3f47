/*
 * Builds the contacts tab and the stack of pages it opens. ContactsTab keeps a list of page keys
 * in state. While that list is non-empty it renders ContactsPages instead of the tab, and the
 * pages push and pop keys to move around. The tab reloads friends and pending requests when the
 * friend bus version or a local tick changes.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal fun myShortId() = (Api.userId ?: "").substringBefore(":").removePrefix("@")

/** 首页标签：通讯录（好友按首字母分组，新的朋友、添加、邀请、二维码、扫一扫入口；页面盖在标签上） */
@Composable
fun ContactsTab(onOpenRoom: (String, String) -> Unit) {
    val pages = remember { mutableStateOf(listOf<String>()) }
    // Returning early skips every remember below, so when the stack empties the friends, dialogs
    // and message start fresh and the effect loads again.
    if (pages.value.isNotEmpty()) { ContactsPages(pages, onOpenRoom); return }
    val scope = rememberCoroutineScope(); val myId = myShortId()
    val friends = remember { mutableStateOf(listOf<Friend>()) }
    val pending = remember { mutableStateOf(listOf<JSONObject>()) }; val requests = remember { mutableStateOf(listOf<String>()) }
    val loading = remember { mutableStateOf(false) }; val msg = remember { mutableStateOf("") }; val tick = remember { mutableIntStateOf(0) }
    val showAdd = remember { mutableStateOf(false) }; val addId = remember { mutableStateOf("") }; val showQr = remember { mutableStateOf(false) }
    // Keyed on the friend bus version and on tick, which is handed to the request list. A bump
    // from either one reruns the whole load.
    LaunchedEffect(Api.FriendBus.version.intValue, tick.intValue) {
        // The shown name is the remark, or the nickname when the remark is blank. A name with no
        // initial groups under '#'.
        val shown = { f: Friend -> f.remark.ifBlank { f.name } }; val initial = { f: Friend -> ContactsInitialOf(shown(f)) ?: '#' }
        friends.value = withContext(Dispatchers.IO) { loadFriends() }
            .sortedWith(compareBy({ ContactsLettersHashFlag(initial(it)) }, { ContactsLettersSelf(initial(it)) }, { shown(it) }))
        // newFriendsReload fills pending. requests keeps only each entry's from id, and its size
        // is the count in the 新的朋友 row.
        newFriendsReload(loading, myId, pending); requests.value = pending.value.map { it.optString("from") }
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        Row(Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("通讯录", Modifier.weight(1f), color = Palette.text, fontSize = 17.sp)
            Text("＋", Modifier.clickable { msg.value = ""; showAdd.value = true }, color = Palette.text, fontSize = 20.sp)
        }
        Column(Modifier.background(Palette.card)) {
            MenuRow(if (requests.value.isEmpty()) "新的朋友" else "新的朋友（${requests.value.size}）") { pages.value = listOf("new") }
            MenuRow("添加朋友") { pages.value = listOf("add") }
            MenuRow("邀请好友") { pages.value = listOf("invite") }
            MenuRow("我的二维码") { showQr.value = true }
            MenuRow("扫一扫") { pages.value = listOf("scan") }
        }
        if (msg.value.isNotBlank()) Text(msg.value, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Palette.sub, fontSize = 13.sp)
        // Pending entries also become a map from the from id to the name for the request rows. The
        // list is capped at 180 dp so the friend list below keeps its space.
        if (requests.value.isNotEmpty()) LazyColumn(Modifier.heightIn(max = 180.dp).padding(horizontal = 16.dp), content = ContactsLazyListContent(requests, scope, msg, tick,
            pending.value.associate { it.optString("from") to it.optString("name") }))
        Box(Modifier.weight(1f).padding(horizontal = 16.dp)) { ContactFriendsList(friends) { pages.value = listOf("friend:${it.id}") } }
    }
    if (showAdd.value) AlertDialog(onDismissRequest = ContactsHideAddAction(showAdd),
        confirmButton = { TextButton(ContactsAddAction(scope, addId, msg, showAdd)) { Text("添加") } },
        dismissButton = { TextButton(ContactsHideAddAction(showAdd)) { Text("取消") } },
        title = { Text("按 rain 号添加") },
        text = { Column { OutlinedTextField(addId.value, ContactsAddIdFilter(addId), singleLine = true, placeholder = { Text("对方的 rain 号") }); Text(msg.value, color = Palette.sub, fontSize = 13.sp) } })
    if (showQr.value) Dialog(onDismissRequest = ContactsScreenHideQr(showQr)) {
        Column(Modifier.background(Palette.card).padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("我的二维码", color = Palette.text, fontSize = 17.sp); Text("rain 号：$myId", color = Palette.sub, fontSize = 13.sp)
            // The QR bitmap is remembered per id, so it is built once rather than on each
            // recomposition. It encodes rain:add: followed by the short id.
            Image(remember(myId) { Qr.make("rain:add:$myId") }.asImageBitmap(), "二维码", Modifier.size(220.dp))
            Text("扫一扫上面的二维码，加我为朋友", color = Palette.sub, fontSize = 12.sp)
        }
    }
}

/**
 * The pages opened from the contacts tab (the chat list's "+" menu opens "add" / "scan" the same way):
 * pages is a stack, its last entry shows, back pops it. "add", "scan", "new", "invite", "card:<id>", "friend:<id>".
 */
@Composable
fun ContactsPages(pages: MutableState<List<String>>, onOpenRoom: (String, String) -> Unit) {
    val page = pages.value.lastOrNull() ?: return
    val myId = myShortId()
    // back drops only the top key. Popping the last key empties the list, and ContactsTab shows
    // again.
    val back = { pages.value = pages.value.dropLast(1) }
    val card = { id: String -> pages.value = pages.value + "card:$id" }
    // Opening a chat clears the whole stack before handing the room to the caller, so returning
    // lands on the tab and not on the page.
    val chat = { rid: String, name: String -> pages.value = emptyList(); onOpenRoom(rid, name) }
    // Keying on both depth and page gives each push a fresh composition, so two card pages for
    // different ids do not share remembered state.
    key(pages.value.size, page) {
        when {
            page == "add" -> AddFriendScreen(myId, back, card)
            page == "scan" -> ScanScreen(back, card)
            page == "new" -> NewFriendsScreen(myId, back, card)
            page == "invite" -> InviteScreen(myId, back)
            // Any other key, such as friend:<id>, falls through to the settings screen.
            // substringAfter takes the text after the first colon.
            page.startsWith("card:") -> FriendCardScreen(page.substringAfter(":"), myId, back, chat)
            else -> FriendSettingsScreen(page.substringAfter(":"), back, chat)
        }
    }
}
