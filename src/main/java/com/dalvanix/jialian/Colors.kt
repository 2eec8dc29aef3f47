/*
 * Fixed app colors, getter aliases that return those same values, and light and dark Material 3
 * schemes that share the green primary.
 */
package com.dalvanix.jialian

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// ── 全局色值（同名不同写法指同一颜色）
val weChatGreen = Color(0xFF07C160)
/**
 * weChatGreen and WeChatGreen would compile to the same JVM getter, and so would textGray and
 * TextGray, so JvmName renames each alias.
 */
val WeChatGreen @JvmName("weChatGreenAlias") get() = weChatGreen
val Green get() = weChatGreen
val textGray = Color(0xFF888888)
val TextGray @JvmName("textGrayAlias") get() = textGray
val bgGray = Color(0xFFEDEDED)
val bubbleGreen = Color(0xFF95EC69)
val dangerRed = Color(0xFFE64340)

fun rainColorScheme() = lightColorScheme(primary = weChatGreen, background = bgGray, surface = Color.White)

fun rainDarkScheme() = darkColorScheme(primary = weChatGreen, background = Color(0xFF111111), surface = Color(0xFF191919))
