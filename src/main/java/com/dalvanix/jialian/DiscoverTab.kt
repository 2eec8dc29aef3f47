package com.dalvanix.jialian

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** 首页标签：发现：朋友圈、视频号、附近的人 */
@Composable
fun DiscoverTab(onOpenRoom: (String, String) -> Unit) {
    // the tab's content comes with issue 09
    val shortVideos = remember { mutableStateOf(false) } // ── issue 10: 视频号
    if (shortVideos.value) return ShortVideoScreen { shortVideos.value = false }
    MenuRow("视频号") { shortVideos.value = true }
}
