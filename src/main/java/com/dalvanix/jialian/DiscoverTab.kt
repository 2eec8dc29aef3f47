package com.dalvanix.jialian

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** 首页标签：发现：朋友圈、视频号、附近的人 */
@Composable
fun DiscoverTab(onOpenRoom: (String, String) -> Unit) {
    // ── 12 附近的人
    val showLocationPage = remember { mutableStateOf(false) }
    if (showLocationPage.value) { LocationScreen(HomeScreenHideLocation(showLocationPage)); return }
    Column {
        MenuRow("附近的人") { showLocationPage.value = true }
    }
}
