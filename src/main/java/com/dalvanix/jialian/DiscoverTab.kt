/*
 * Shows the discover menu, or in its place one full page picked by three remembered flags that are
 * checked in order. Each page gets a callback that clears its own flag.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 首页标签：发现：朋友圈、视频号、附近的人 */
@Composable
fun DiscoverTab(onOpenRoom: (String, String) -> Unit) {
    // ── 朋友圈
    val moments = remember { mutableStateOf(false) }
    // Moments is checked first, so its page wins over the others. The early return also skips
    // composing the later flags until it closes.
    if (moments.value) return MomentsScreen(remember { HideMomentsAction(moments) })
    val shortVideos = remember { mutableStateOf(false) } // ── 视频号
    if (shortVideos.value) return ShortVideoScreen { shortVideos.value = false }
    // ── 附近的人
    val showLocationPage = remember { mutableStateOf(false) }
    if (showLocationPage.value) { LocationScreen(HomeScreenHideLocation(showLocationPage)); return }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        Column(Modifier.fillMaxWidth().background(Palette.card)) {
            Box {
                MenuRow("朋友圈") { moments.value = true }
                // The badge shows only when MomentBadge.unread is above zero, aligned to the row's
                // right end and inset 36 dp.
                if (MomentBadge.unread > 0) UnreadBadge(MomentBadge.unread, Modifier.align(Alignment.CenterEnd).padding(end = 36.dp))
            }
            MenuRow("视频号") { shortVideos.value = true }
            MenuRow("附近的人") { showLocationPage.value = true }
        }
    }
}
