package com.dalvanix.jialian

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 输入栏「＋」面板（open）与它拉起的拍摄选择、待办编辑；相机/录像/选视频的结果在这里接。
 * 面板是一串（文字, 点按）格子：音乐、位置在 items 末尾追加各自的项。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatAttach(roomId: String, open: MutableState<Boolean>, page: MutableState<String?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val shoot = remember { mutableStateOf(false) }
    val todo = remember { mutableStateOf(false) }
    val showLoc = remember { mutableStateOf(false) }
    val favPick = remember { mutableStateOf(false) }
    // TakePicture reports only a success flag, so the target Uri has to be kept here. The upload
    // starts only when the shot succeeded and a Uri is set.
    val camUri = remember { mutableStateOf<Uri?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        camUri.value?.takeIf { ok }?.let { scope.launch { CameraUploadTask(ctx, roomId, it).run() } } }
    // The recorded video's Uri comes from the returned intent's data. A cancelled run or a missing
    // Uri sends nothing.
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.data?.let { scope.launch { sendChatVideo(ctx, it, roomId) } } }
    // GetContent yields null when the user backs out, and the let then skips the send; the audio
    // picker below works the same way.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        u?.let { scope.launch { sendChatVideo(ctx, it, roomId) } } }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        u?.let { scope.launch { sendPickedAudio(ctx, it, roomId) } } }
    // The panel and its refresh effect exist only while open is true.
    if (open.value) {
        // Keyed on Unit inside the if, so it runs once each time the panel appears and is
        // cancelled when the panel closes. The call runs on the IO dispatcher.
        LaunchedEffect(Unit) { withContext(Dispatchers.IO) { refreshAndPump(ctx) } }
        // List order is the order of the cells in the FlowRow. An entry either switches the
        // full-screen page handled by ChatAttachPage or raises a local dialog flag. Video picking
        // is refused with an error toast while Media.allowVideo is false.
        val items = listOf<Pair<String, () -> Unit>>(
            "相册" to { page.value = "album" }, "拍摄" to { shoot.value = true },
            "视频" to { if (Media.allowVideo) pickVideo.launch("video/*") else RainToast.error(ctx, "服务器未开放视频发送") },
            "名片" to { page.value = "cards" }, "待办" to { todo.value = true },
            "音乐" to { page.value = "music" }, "音乐文件" to { pickAudio.launch("audio/*") },
            "位置" to { showLoc.value = true },
            "收藏" to { favPick.value = true },
        )
        FlowRow(Modifier.fillMaxWidth().background(Palette.inputBar).padding(12.dp)) {
            // Every cell closes the panel before running its action, so the panel is gone whether
            // the action opens a page, a dialog or a system picker.
            items.forEach { (label, act) ->
                Text(label, color = Palette.text, fontSize = 14.sp, modifier = Modifier.clickable { open.value = false; act() }
                    .background(Palette.card).padding(horizontal = 12.dp, vertical = 16.dp))
                // An empty padded Box that serves as a 4dp gap after each cell.
                Box(Modifier.padding(4.dp))
            }
        }
    }
    // The shoot chooser has an empty confirm slot; its only controls are the two tappable rows,
    // which receive the shoot flag and the matching launcher.
    if (shoot.value) AlertDialog(onDismissRequest = PickShootDismiss(shoot), confirmButton = {}, text = {
        Column {
            Text("拍照", fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = PickTakePhoto(shoot, ctx, camera, camUri)).padding(12.dp))
            Text("录像", fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = PickCaptureVideo(shoot, ctx, capture)).padding(12.dp))
        }
    })
    // Always composed; it draws nothing until showLoc is set by the 位置 cell.
    LocationSheet(roomId, showLoc)
    // 选一条收藏发到本会话
    if (favPick.value) androidx.compose.ui.window.Dialog(onDismissRequest = hideFavPicker(favPick)) {
        // loadFavorites is called inside the dialog content, so it runs again whenever that
        // content recomposes while the dialog is open.
        LazyColumn(Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 16.dp), content = FavListContent(loadFavorites(ctx), scope, ctx, roomId, favPick))
    }
    if (todo.value) {
        val text = remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { todo.value = false }, title = { Text("群待办") },
            text = { BasicTextField(text.value, { text.value = it }, Modifier.fillMaxWidth().background(Palette.inputField).padding(10.dp), textStyle = TextStyle(color = Palette.text, fontSize = 16.sp)) },
            confirmButton = { Text("发布", color = weChatGreen, modifier = Modifier.clickable(enabled = text.value.isNotBlank()) { scope.launch { sendRoomTodo(ctx, roomId, text.value.trim(), todo) } }.padding(8.dp)) })
    }
}

/** 全屏页：选音乐 "music"、相册（发图）、选名片（发好友名片）、名片页 "card:<rain 号>"（好友名片）；返回回到会话 */
@Composable
fun ChatAttachPage(roomId: String, page: MutableState<String?>, scope: CoroutineScope, onOpenRoom: (String, String) -> Unit) {
    val ctx = LocalContext.current
    // Resetting page to null is what ChatScreen checks to show the conversation again.
    val close = { page.value = null }
    when (page.value) {
        "music" -> MusicPickerScreen(roomId, close, close)
        "album" -> ImagePickerScreen(close) { uris, original -> scope.launch { sendImages(ctx, uris, roomId, original) } }
        "cards" -> {
            // The card picker hides the bottom bar, and system back closes it like the top bar
            // does.
            HideBottomBar(); BackHandler(onBack = close)
            val friends = remember { mutableStateListOf<Friend>() }
            // Friends load once each time the card picker is entered.
            LaunchedEffect(Unit) { friends.addAll(loadFriends()) }
            Column(Modifier.fillMaxSize().background(Palette.bg)) {
                TopBar("选择名片", close)
                LazyColumn { items(friends.size) { i ->
                    val f = friends[i]
                    // The page closes first, and the card is then sent in the caller's scope,
                    // which outlives this page.
                    Row(Modifier.fillMaxWidth().background(Palette.card).clickable { close(); scope.launch { sendContactCard(roomId, f) } }.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Avatar(f.name, size = 36, uid = f.id)
                        // A friend's remark is shown when it is not blank; otherwise the name is
                        // shown.
                        Text(f.remark.ifBlank { f.name }, color = Palette.text, fontSize = 16.sp, modifier = Modifier.padding(start = 12.dp))
                    }
                } }
            }
        }
        else -> {
            // Any other value, such as "card:<id>", becomes a one-entry page stack for
            // ContactsPages.
            val pages = remember { mutableStateOf(listOfNotNull(page.value)) }
            // When ContactsPages pops its stack to empty, for example ["card:x"] to [], this
            // effect closes the attach page.
            LaunchedEffect(pages.value) { if (pages.value.isEmpty()) close() }
            ContactsPages(pages, onOpenRoom)
        }
    }
}

/** 按住说话：录音状态与录音权限；按住录、松开发、上滑取消（VoiceRecordingGestureBox） */
@Composable
fun ChatVoiceInput(roomId: String, modifier: Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val recording = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val start = remember { mutableLongStateOf(0L) }
    val holding = remember { mutableStateOf(false) }
    val cancel = remember { mutableStateOf(false) }
    // The permission result is ignored. Recording relies on the grant already being in place when
    // the user presses.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Runs once on entering voice mode, and asks for RECORD_AUDIO only if it is not yet granted.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) perm.launch(Manifest.permission.RECORD_AUDIO)
    }
    Box(modifier.background(Palette.inputField), contentAlignment = Alignment.Center) {
        // The cancel label wins over the holding label, which wins over the idle prompt.
        Text(if (cancel.value) "松开 取消" else if (holding.value) "松开 发送，上滑取消" else "按住 说话", color = Palette.text, fontSize = 15.sp)
        // Laid over the label in the same Box. All recording state is passed in, so the gesture
        // box drives start, send and cancel.
        VoiceRecordingGestureBox(ctx, recording, recorder, start, holding, cancel, scope, roomId)
    }
}
