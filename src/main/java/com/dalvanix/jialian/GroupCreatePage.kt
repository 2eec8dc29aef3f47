/*
 * Lets the user tick friends and type a group name, then creates the group and hands the new room
 * to the caller to open. The friend list loads once on the IO dispatcher when the page enters
 * composition. Ticks are kept as a set of friend ids and the name as text state, and both are
 * passed to GroupChatCreateAction together with the creation callback. On success the room's name
 * and kind are recorded, the page closes by clearing show, and onOpenRoom receives the room id and
 * name. On failure a toast shows the exception message.
 */
package com.dalvanix.jialian

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 发起群聊：勾选好友、填群名，建群后打开它 */
@Composable
fun GroupCreatePage(show: MutableState<Boolean>, onOpenRoom: (String, String) -> Unit) {
    HideBottomBar()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val friends = remember { mutableStateOf(listOf<Friend>()) }
    val name = remember { mutableStateOf("") }
    // Holds ids of ticked friends as a set, so ticking the same friend twice can't count them
    // twice in the button label.
    val picked = remember { mutableStateOf(setOf<String>()) }
    // Keyed on Unit, so the list loads once per visit, and the list stays empty until the call
    // returns.
    LaunchedEffect(Unit) { friends.value = withContext(Dispatchers.IO) { loadFriends() } }
    val create = GroupChatCreateAction({ ids, nm ->
        scope.launch {
            try {
                // withContext resumes on the page scope after createGroup, so the bookkeeping and
                // navigation on the next line run back on the composition's thread.
                val rid = withContext(Dispatchers.IO) { Api.createGroup(ids, nm) }
                // Runs only when createGroup returned without throwing; show is cleared before
                // onOpenRoom, so this page leaves as the room opens.
                Api.rememberRoomName(rid, nm); RoomKind.remember(rid, RoomKind.GROUP); show.value = false; onOpenRoom(rid, nm)
            } catch (e: Exception) { Toast.makeText(ctx, "建群失败：" + (e.message ?: ""), Toast.LENGTH_SHORT).show() }
        }
    }, name, picked)
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("发起群聊", { show.value = false }) {
            // The tap is disabled while nothing is ticked, so no group can be submitted empty; the
            // label shows the count, e.g. 完成(3) after three ticks.
            Text("完成(${picked.value.size})", Modifier.clickable(enabled = picked.value.isNotEmpty(), onClick = create).padding(horizontal = 16.dp), color = weChatGreen, fontSize = 16.sp)
        }
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth().padding(12.dp), placeholder = { Text("群聊名称") }, singleLine = true)
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            items(friends.value) { f ->
                val on = f.id in picked.value
                // on is read at composition time, so a tap removes the id when it was ticked and
                // adds it otherwise.
                Row(Modifier.fillMaxWidth().clickable { picked.value = if (on) picked.value - f.id else picked.value + f.id }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox has no handler of its own; the row's clickable handles the
                    // toggle.
                    Checkbox(on, null)
                    // A non-blank remark is shown in place of the friend's name, for both the
                    // avatar and the label.
                    Avatar(f.remark.ifBlank { f.name }, size = 36, uid = Api.fullId(f.id))
                    Spacer(Modifier.width(10.dp))
                    Text(f.remark.ifBlank { f.name }, color = Palette.text, fontSize = 15.sp)
                }
            }
        }
    }
}
