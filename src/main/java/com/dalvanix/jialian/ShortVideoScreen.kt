/*
 * Runs the short-video feed: a VerticalPager over items, one shared ExoPlayer, and sub-pages
 * chosen by the page string. The feed state (items, cursor, sort, the loading flags, error,
 * startId) is passed to the loading helpers and the action objects, so refresh, sort change,
 * pull-to-refresh and paging all write the same list. When page is non-empty, the composable
 * returns the sub-page in place of the feed and the player is paused. Coming back to the feed
 * fetches the unread count again. Picking a notification sets startId and clears page, which
 * restarts the startup load for that video. commentsFor and reportFor drive the comments sheet and
 * the report dialog.
 */
package com.dalvanix.jialian

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 视频号：上下翻页的短视频流（顶栏下拉刷新、最新/最热、发布、我的视频、消息），评论面板与举报 */
@Composable
fun ShortVideoScreen(onBack: () -> Unit) {
    HideBottomBar()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means the feed itself; "publish", "mine" and "notes" select the sub-pages
    // below.
    val page = remember { mutableStateOf("") }
    val items = remember { mutableStateListOf<ShortVideoItem>() }
    val startId = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val cursor = remember { mutableStateOf<Int?>(null) }
    val sort = remember { mutableStateOf("new") }
    val pullY = remember { mutableStateOf(0f) }
    val unread = remember { mutableIntStateOf(0) }
    val commentsFor = remember { mutableStateOf<ShortVideoItem?>(null) }
    val reportFor = remember { mutableStateOf<ShortVideoItem?>(null) }
    // The page count lambda reads items.size, so pages appear as the list grows.
    val pager = rememberPagerState { items.size }
    // 一个播放器，只挂在当前页；视频地址要带登录令牌
    val player = remember {
        val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${Api.token}"))
        ExoPlayer.Builder(ctx).setMediaSourceFactory(DefaultMediaSourceFactory(http)).build().apply { repeatMode = Player.REPEAT_MODE_ONE }
    }
    // Releases the player only when the whole screen leaves composition. Sub-pages return from
    // inside this composable, so the paused player survives them.
    DisposableEffect(Unit) { onDispose { player.release() } }
    // Restarts whenever startId changes, for example after a notification is tapped, so the feed
    // is loaded again from that video.
    LaunchedEffect(startId.value) { shortVideoFeedStartup(pager, items, startId.value, loading, error, cursor, sort, loadingMore) }
    // Leaving the feed pauses playback. Returning to it (page empty) fetches the unread count on
    // IO and falls back to 0 on any error.
    LaunchedEffect(page.value) {
        if (page.value.isNotEmpty()) player.pause()
        else unread.intValue = try { withContext(Dispatchers.IO) { ShortVideoApi.unreadNotifications() } } catch (_: Exception) { 0 }
    }
    val current = items.getOrNull(pager.currentPage)
    // Keyed on the current URL and page. It fires on a swipe, on return from a sub-page, or when
    // the item at this page changes, but not when only the like or comment counts change. Further
    // down, with 10 items, reaching page 8 or 9 calls loadFeed unless loadingMore is already set.
    LaunchedEffect(current?.url, page.value) {
        if (current == null || page.value.isNotEmpty()) return@LaunchedEffect
        // setMediaItem replaces the clip that was playing, and the URL passes through Api.mediaUrl
        // before playback.
        player.setMediaItem(MediaItem.fromUri(Api.mediaUrl(current.url)))
        player.prepare()
        player.play()
        // 翻到倒数第二条时预取下一页
        if (pager.currentPage >= items.size - 2 && !loadingMore.value) loadFeed(items, startId.value, loading, error, cursor, sort, loadingMore)
    }
    val back = { page.value = "" }
    // return hands the whole composition to the sub-page, so nothing below, including the feed's
    // BackHandler, is composed while a sub-page shows. Each sub-page gets back, which clears page.
    when (page.value) {
        "publish" -> return ShortVideoPublishScreen(back)
        "mine" -> return ShortVideoMyVideosScreen(back)
        "notes" -> return ShortVideoNotificationsScreen(back) { startId.value = it; page.value = "" }
    }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // With no items there is no pager to swipe, so the message line serves both as the
        // tap-to-retry target and as the pull-to-refresh target.
        if (items.isEmpty()) {
            Text(when { loading.value -> "加载中…"; error.value.isNotBlank() -> error.value + "，点击重试"; else -> "还没有视频" },
                Modifier.align(Alignment.Center).clickable(onClick = ReloadAction(scope, pager, items, startId.value.orEmpty(), loading, error, cursor, sort, loadingMore))
                    .pointerInput(Unit) {
                        // The three action objects are passed as the drag start, end and cancel
                        // callbacks. The trailing lambda adds each vertical delta to pullY.
                        detectVerticalDragGestures(ResetPullOnDrag(pullY), PullRefreshAction(scope, pullY, pager, items, startId.value, loading, error, cursor, sort, loadingMore), ResetPull(pullY)) { _, d -> pullY.value += d }
                    }.padding(32.dp), color = Color.White)
        } else {
            // The ShortVideoPageContent object is adapted to the pager's PagerScope lambda by
            // calling it with the scope and the page index.
            VerticalPager(pager, Modifier.fillMaxSize(), pageContent = ShortVideoPageContent(items, pager, player, onBack, scope, ctx, commentsFor, reportFor).let { c -> { c(this, it) } })
        }
        // 顶栏：在这里往下拉即刷新
        Column(Modifier.fillMaxWidth().padding(start = 56.dp).pointerInput(Unit) {
            PullGestureDetector(pullY, scope, pager, items, startId.value.orEmpty(), loading, error, cursor, sort, loadingMore).invoke(this)
        }) {
            Row(Modifier.align(Alignment.End)) {
                listOf(
                    (if (sort.value == "hot") "最热" else "最新") to FeedSortAction(scope, sort, pager, items, startId.value.orEmpty(), loading, error, cursor, loadingMore),
                    "发布" to { page.value = "publish" },
                    "我的" to MyVideosAction { page.value = "mine" },
                    (if (unread.intValue > 0) "消息 ${unread.intValue}" else "消息") to NotificationsAction { page.value = "notes" },
                ).forEach { (t, f) -> Text(t, Modifier.clickable(onClick = f).padding(horizontal = 10.dp, vertical = 14.dp), color = Color.White, fontSize = 15.sp) }
            }
            // The hint switches at 120 pixels of pull. For example, 80 shows the pull hint and 150
            // the release hint.
            if (pullY.value > 0f) Text(if (pullY.value > 120f) "松开刷新" else "下拉刷新", Modifier.align(Alignment.CenterHorizontally), color = Color.White, fontSize = 12.sp)
        }
        // The sheet's count callback finds the item by id and swaps in a copy with the new count,
        // so its page recomposes. An id no longer in the list is ignored.
        commentsFor.value?.let { v ->
            ShortVideoCommentsSheet(v, { n -> items.indexOfFirst { it.id == v.id }.takeIf { it >= 0 }?.let { items[it] = items[it].copy(commentCount = n) } }) { commentsFor.value = null }
        }
    }
    reportFor.value?.let { v ->
        AlertDialog(onDismissRequest = ClearReportAction(reportFor), title = { Text("举报原因") }, confirmButton = {}, text = {
            Column {
                listOf("色情低俗", "违法违规", "侵犯权益", "其他").forEach { reason ->
                    TextButton({
                        // The dialog closes before the request is sent, so each tap sends one
                        // report, and the outcome is shown only as a toast.
                        reportFor.value = null
                        scope.launch {
                            // The report call runs on IO. The toast is shown after withContext
                            // returns to the scope's dispatcher.
                            try { withContext(Dispatchers.IO) { ShortVideoApi.reportVideo(v.id, reason) }; RainToast.success(ctx, "已举报") }
                            catch (e: Exception) { RainToast.error(ctx, e.message ?: "举报失败") }
                        }
                    }) { Text(reason) }
                }
            }
        })
    }
}
