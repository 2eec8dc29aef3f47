/*
 * Shows the short-video notification list and marks it as read once per entry to the screen. On
 * first composition it loads the first batch into shared state, then runs the mark-read step on
 * the IO dispatcher and ignores any exception from it. The same four state holders (items, next,
 * error, loading) go to the first load and to the load-more row, so both fill the one list that
 * the LazyColumn draws. A tap on a row goes through ShortVideoNotificationOpenClick with
 * onOpenVideo.
 */
package com.dalvanix.jialian

import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 视频号消息：赞、评论、回复；打开即标为已读（本次列表仍标出新消息），点一条打开对应视频 */
@Composable
fun ShortVideoNotificationsScreen(onBack: () -> Unit, onOpenVideo: (String) -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateListOf<ShortVideoNotification>() }
    // next holds the paging position: a value above zero shows the load-more row at the bottom,
    // and zero hides it.
    val next = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    // Keyed on Unit, so this runs once per entry to the screen. The load is awaited before
    // mark-read is sent, so the rows shown here keep the read flags they were loaded with.
    LaunchedEffect(Unit) {
        loadShortVideoNotifications(items, next, error, loading, reset = true)
        // A failure here is swallowed, so the list stays on screen even when marking as read
        // fails.
        try { withContext(Dispatchers.IO) { ShortVideoNotificationsMarkRead()(this) } } catch (_: Exception) {}
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("消息", onBack)
        if (error.value.isNotEmpty()) Text(error.value, Modifier.padding(16.dp), color = dangerRed)
        // Shown only when nothing is loading, there are no rows and there is no error, so it never
        // appears together with the error text.
        if (!loading.value && items.isEmpty() && error.value.isEmpty()) EmptyState("暂无消息", "有人赞或评论你的视频时会出现在这里")
        LazyColumn {
            // Keying rows by id keeps each row tied to its notification when the load-more row
            // appends further entries.
            items(items, key = { it.id }) { n ->
                Row(Modifier.fillMaxWidth().background(Palette.card).clickable(onClick = ShortVideoNotificationOpenClick(n, onOpenVideo)).padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(n.actor, 40, n.actorId)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(n.actor, color = Palette.text, fontSize = 15.sp)
                        // Any kind other than like, comment or reply falls into the last branch,
                        // so an unrecognised kind string is shown as a like on a comment.
                        Text(when (n.kind) { "like" -> "赞了你的视频"; "comment" -> "评论了你的视频：${n.commentText}"; "reply" -> "回复了你：${n.commentText}"
                            else -> "赞了你的评论：${n.commentText}" }, color = TextGray, fontSize = 13.sp)
                        Text(n.videoCaption, color = TextGray, fontSize = 12.sp)
                    }
                    if (!n.read) Text("●", color = dangerRed, fontSize = 10.sp)
                }
            }
            if (next.value > 0) item { ShortVideoNotificationsMoreItem(scope, items, next, error, loading)(this) }
        }
    }
}
