package com.dalvanix.jialian

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 朋友圈：封面（点按更换）、动态列表（先显示缓存）、赞 / 评论 / 删除、发表、看大图、消息、好友的朋友圈 */
@Composable
fun MomentsScreen(onBack: () -> Unit) {
    HideBottomBar()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { ctx.getSharedPreferences("rain", Context.MODE_PRIVATE) }
    val items = remember { mutableStateOf(MomentsCache.load(ctx)) }
    val nameMap = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val menuFor = remember { mutableStateOf(-1) }
    val tick = remember { mutableIntStateOf(0) }
    val commentFor = remember { mutableStateOf<MomentItem?>(null) }
    val commentText = remember { mutableStateOf("") }
    val galleryUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val galleryIndex = remember { mutableIntStateOf(0) }
    val playing = remember { mutableStateOf("") }
    val composerOpen = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf("") } // "notify" 或好友 id
    val cover = remember { mutableStateOf(prefs.getString("moment_cover", "") ?: "") }
    val coverTick = remember { mutableStateOf(0) }
    val feedState = rememberLazyListState()
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) scope.launch { saveCover(ctx, prefs, u, cover, coverTick) }
    }
    LaunchedEffect(tick.intValue) {
        try {
            val a = withContext(Dispatchers.IO) { fetchMomentFeed() } ?: JSONArray()
            val objs = (0 until a.length()).map { a.getJSONObject(it) }
            nameMap.value = objs.associate { it.optInt("id") to it.optString("name") }
            items.value = objs.map(::momentOf).also { MomentsCache.items = it; MomentsCache.save(ctx, it) }
        } catch (_: Exception) {} // 离线：保留缓存
    }
    LaunchedEffect(playing.value) {
        if (playing.value.isNotBlank()) ctx.startActivity(Intent(ctx, ViewerActivity::class.java)
            .putExtra("uri", Api.mediaUrl(playing.value)).putExtra("isVideo", true))
        playing.value = ""
    }
    val urls = galleryUrls.value
    if (urls.isNotEmpty()) return MomentGallery(urls, galleryIndex.intValue) { galleryUrls.value = emptyList() }
    if (page.value == "notify") return MomentNotifyScreen { page.value = ""; tick.intValue++ }
    if (page.value.isNotBlank()) return FriendMoments(page.value, items.value, nameMap.value) { page.value = "" }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(Palette.card)) {
            BackHandler(onBack = onBack)
            TopBar("朋友圈", onBack) {
                Text("消息", Modifier.clickable { page.value = "notify" }.padding(10.dp), color = Palette.text)
                Text("📷", Modifier.clickable { composerOpen.value = true }.padding(10.dp), fontSize = 18.sp)
            }
            CompositionLocalProvider(LocalOpenAuthor provides { a: String -> page.value = a }) {
                LazyColumn(Modifier.weight(1f), feedState) {
                    item { MomentsCover(cover.value, coverTick.value) { pickCover.launch("image/*") } }
                    if (MomentBadge.unread > 0) item {
                        Text("${MomentBadge.unread} 条新消息", Modifier.fillMaxWidth().clickable { page.value = "notify" }.padding(12.dp), color = linkBlue)
                    }
                    items(items.value.size) { i ->
                        MomentItemContent(i, items.value, nameMap, menuFor, scope, tick, commentFor, commentText, ctx, galleryUrls, galleryIndex, playing)
                    }
                }
            }
            commentFor.value?.let { cf ->
                BackHandler(onBack = CommentDismissAction(commentFor))
                Row(Modifier.fillMaxWidth().background(bgGray).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(commentText.value, CommentTextChangeAction(commentText), Modifier.weight(1f), placeholder = { Text("说点什么…") })
                    Text("发送", Modifier.clickable(onClick = CommentSendAction(scope, commentText, commentFor, cf, tick)).padding(12.dp), color = weChatGreen)
                }
            }
        }
        if (composerOpen.value) MomentComposer(composerOpen, feedState, tick)
    }
}

/** 首页：定时取朋友圈未读消息数，给发现标签上角标 */
@Composable
fun MomentBadgePoll() {
    LaunchedEffect(Unit) {
        while (true) {
            try { MomentBadge.unread = withContext(Dispatchers.IO) { fetchNotify() }.optInt("unread") } catch (_: Exception) {}
            delay(5000)
        }
    }
}

private fun momentOf(o: JSONObject): MomentItem {
    val ca = o.optJSONArray("comments") ?: JSONArray()
    val la = o.optJSONArray("likes") ?: JSONArray()
    return MomentItem(o.optInt("id"), o.optString("author"), o.optString("text"), o.optString("media"), o.optLong("created"),
        (0 until ca.length()).map { ca.getJSONArray(it).let { p -> p.optString(0) to p.optString(1) } },
        o.optString("thumb"), o.optLong("dur"), (0 until la.length()).map { la.getString(it) })
}

/** 我的封面（本地文件），点按换封面 */
@Composable
private fun MomentsCover(cover: String, tick: Int, onPick: () -> Unit) {
    val b = remember(cover, tick) { if (cover.isBlank()) null else BitmapFactory.decodeFile(cover) }
    Box(Modifier.fillMaxWidth().height(220.dp).background(Color(0xFF333333)).clickable(onClick = onPick)) {
        b?.let { Image(it.asImageBitmap(), "封面", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        if (b == null) Text("轻触设置封面", Modifier.align(Alignment.Center), color = Color.White)
        Text(Api.displayName ?: "", Modifier.align(Alignment.BottomEnd).padding(12.dp), color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/** 大图：左右翻页、缩放、保存到相册 */
@Composable
private fun MomentGallery(urls: List<String>, start: Int, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val close = remember { MomentViewerCloseAction(onClose) }
    BackHandler(onBack = close)
    val pager = rememberPagerState(start) { urls.size }
    val bmp = produceState(null, pager.currentPage, rememberLoadBitmapState(urls, pager.currentPage))
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { i -> MomentGalleryPage(urls, i, close) }
        Text("${pager.currentPage + 1}/${urls.size}", Modifier.align(Alignment.TopCenter).padding(16.dp), color = Color.White)
        Text("保存", Modifier.align(Alignment.BottomEnd).clickable(onClick = MomentViewerSaveAction(ctx, bmp)).padding(20.dp), color = Color.White)
    }
}

/** 好友的朋友圈：其封面（从服务器下载）与其动态 */
@Composable
private fun FriendMoments(uid: String, items: List<MomentItem>, names: Map<Int, String>, onBack: () -> Unit) {
    val ctx = LocalContext.current
    BackHandler(onBack = onBack)
    val b by produceState<Bitmap?>(null, uid) {
        value = withContext(Dispatchers.IO) {
            try {
                val url = FriendCoverRequest(uid)().optString("url")
                val f = File(ctx.cacheDir, "cover_$uid.jpg")
                if (url.isNotBlank() && FriendCoverDownload(url, f)()) BitmapFactory.decodeFile(f.path) else null
            } catch (_: Exception) { null }
        }
    }
    val posts = items.filter { it.author == uid }
    Column(Modifier.fillMaxSize().background(Palette.card)) {
        TopBar("${posts.firstOrNull()?.let { names[it.id] } ?: uid} 的朋友圈", onBack)
        Box(Modifier.fillMaxWidth().height(220.dp).background(Color(0xFF333333))) {
            b?.let { Image(it.asImageBitmap(), "封面", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        LazyColumn { items(posts) { Text(it.text.ifBlank { "［图片 / 视频］" }, Modifier.padding(16.dp), color = Palette.text) } }
    }
}

/** 发表：文字 + 多张图片或一段视频（视频选好即上传） */
@Composable
private fun MomentComposer(open: MutableState<Boolean>, feedState: LazyListState, tick: MutableIntState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val draft = remember { mutableStateOf("") }
    val imgs = remember { mutableStateOf<List<ByteArray>>(emptyList()) }
    val video = remember { mutableStateOf<String?>(null) }
    val thumb = remember { mutableStateOf("") }
    val dur = remember { mutableLongStateOf(0L) }
    val uploading = remember { mutableStateOf(false) }
    val uploadingVideo = remember { mutableStateOf(false) }
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { us ->
        scope.launch { addPickedImages(us, ctx, imgs) }
    }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) { uploadingVideo.value = true; scope.launch { uploadMomentVideo(ctx, u, video, dur, thumb, uploadingVideo) } }
    }
    val publish = PublishAction {
        if (!uploading.value && !uploadingVideo.value) {
            uploading.value = true
            scope.launch { publishMoment(video.value, imgs.value, ctx, feedState, draft.value.trim(), thumb, dur, draft, imgs, video, open, tick, uploading) }
        }
    }
    BackHandler { open.value = false }
    Column(Modifier.fillMaxSize().background(Palette.card).pointerInput(Unit) { detectTapGestures { } }) { // 盖住下面的列表
        TopBar("发表动态", { open.value = false }) { Row(Modifier.clickable(onClick = publish).padding(10.dp)) { PublishLabel(uploading.value) } }
        OutlinedTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth().padding(12.dp), placeholder = { Text("这一刻的想法…") })
        Row(Modifier.padding(horizontal = 12.dp)) {
            Text("图片", Modifier.clickable { pickImages.launch("image/*") }.padding(10.dp), color = weChatGreen)
            Row(Modifier.clickable { pickVideo.launch("video/*") }.padding(10.dp)) { VideoUploadLabel(uploadingVideo.value) }
        }
        val state = when {
            uploadingVideo.value -> "视频上传中…"
            video.value != null -> "已选视频"
            imgs.value.isNotEmpty() -> "已选 ${imgs.value.size} 张图片"
            else -> ""
        }
        Text(state, Modifier.padding(12.dp), color = textGray)
    }
}
