/*
 * Each composition increments the shared NavChrome.depth and disposal decrements it, so nested
 * pages stack.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** 二级页面：显示期间隐藏首页底部标签栏（NavChrome.depth > 0） */
@Composable
fun HideBottomBar() {
    DisposableEffect(Unit) {
        NavChrome.depth++
        onDispose { NavChrome.depth-- }
    }
}
