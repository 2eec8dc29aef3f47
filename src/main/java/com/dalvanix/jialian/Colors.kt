package com.dalvanix.jialian

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// ── 全局色值（同名不同写法指同一颜色）
val weChatGreen = Color(0xFF07C160)
val bgGray = Color(0xFFEDEDED)
val bubbleGreen = Color(0xFF95EC69)

fun rainColorScheme() = lightColorScheme(primary = weChatGreen, background = bgGray, surface = Color.White)

fun rainDarkScheme() = darkColorScheme(primary = weChatGreen, background = Color(0xFF111111), surface = Color(0xFF191919))

@get:JvmName("getWeChatGreenAlias") val WeChatGreen get() = weChatGreen
val TextGray get() = Palette.sub
