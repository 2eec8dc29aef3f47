package com.dalvanix.jialian

import androidx.compose.runtime.Composable

/** 首页标签：发现：朋友圈、视频号、附近的人 */
@Composable
fun DiscoverTab(onOpenRoom: (String, String) -> Unit) {
    // the tab's content comes with issue 09
}
