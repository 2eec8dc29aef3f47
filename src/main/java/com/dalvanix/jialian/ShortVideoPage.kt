/*
 * Draws one page of the short-video pager: a cover image loaded off the main thread, the shared
 * player's view when this page is current, and overlay buttons that only forward to the given
 * callbacks. ready and cover are remembered per item.id, so a page reused for another item starts
 * again with no frame and reloads its cover. PlayerReadyListener writes ready, and once ready is
 * true the cover is no longer drawn, so the video shows through.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 一页短视频：当前页挂上播放器（首帧出来前显示封面），右侧点赞 / 评论 / 举报，底部作者与文案 */
@Composable
fun ShortVideoPage(item: ShortVideoItem, isCurrentPage: Boolean, activePlayer: ExoPlayer?, onBack: () -> Unit, onLike: () -> Unit,
                   onComments: () -> Unit, onReport: () -> Unit, modifier: Modifier = Modifier) {
    val ready = remember(item.id) { mutableStateOf(false) }
    val cover = remember(item.id) { mutableStateOf<Bitmap?>(null) }
    // Cover decoding runs on Dispatchers.IO and restarts when item.id changes. Until it finishes,
    // cover stays null and nothing is drawn over the black box.
    LaunchedEffect(item.id) { cover.value = withContext(Dispatchers.IO) { shortVideoCoverBitmap(item) } }
    Box(modifier.background(Color.Black)) {
        if (isCurrentPage && activePlayer != null) {
            val ctx = LocalContext.current
            // The PlayerView is created once while this branch stays composed. Its controller is
            // turned off because the page draws its own buttons.
            val view = remember { PlayerView(ctx).apply { useController = false } }
            // Keyed on activePlayer, so the listener and the view binding are set up again if a
            // different player is passed. PlayerDisposable is the effect's result, built from the
            // player, the listener and the view, and it runs when this branch leaves composition
            // or activePlayer changes.
            DisposableEffect(activePlayer) {
                val l = PlayerReadyListener(ready)
                activePlayer.addListener(l)
                view.player = activePlayer
                PlayerDisposable(activePlayer, l, view)
            }
            AndroidView({ view }, Modifier.fillMaxSize())
        }
        // The cover is drawn after the player view in the Box, so it sits on top. It must be
        // dropped once ready is true, or it would hide the video.
        if (!ready.value) cover.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        Text("‹", Modifier.align(Alignment.TopStart).clickable(onClick = onBack).padding(horizontal = 16.dp, vertical = 8.dp), color = Color.White, fontSize = 28.sp)
        Column(Modifier.align(Alignment.BottomEnd).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text((if (item.liked) "♥ " else "♡ ") + item.likeCount, Modifier.clickable(onClick = onLike).padding(8.dp), color = if (item.liked) Color.Red else Color.White, fontSize = 16.sp)
            Text("评论 ${item.commentCount}", Modifier.clickable(onClick = onComments).padding(8.dp), color = Color.White, fontSize = 14.sp)
            Text("举报", Modifier.clickable(onClick = onReport).padding(8.dp), color = Color.White, fontSize = 14.sp)
        }
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            Text("@" + item.author, color = Color.White, fontSize = 16.sp)
            Text(item.caption, color = Color.White, fontSize = 14.sp)
        }
    }
}
