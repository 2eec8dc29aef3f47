/*
 * Holds app-wide appearance settings as Compose state, so screens recompose when they change, and
 * applies the font multiplier through LocalDensity. Both states read prefs once, when the object
 * is first touched; if Api.appCtx is still null then, they start as 1 and null.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/** 外观设置：字号倍率（prefs fontScale）与聊天背景图片 uri（prefs chatbg），首次读取时从 prefs 载入 */
object AppSettings {
    private val prefs get() = Api.appCtx?.getSharedPreferences("rain", Context.MODE_PRIVATE)
    val fontScale = mutableStateOf(prefs?.getFloat("fontScale", 1f) ?: 1f)
    val chatBg = mutableStateOf(prefs?.getString("chatbg", null))

    /** 把字号倍率乘到系统字号上，作用于 content 里的全部文字 */
    @Composable
    fun Scaled(content: @Composable () -> Unit) {
        val d = LocalDensity.current
        // A system font scale of 1.15 with fontScale 1.2 draws text at 1.38; the density itself is
        // passed on unchanged.
        CompositionLocalProvider(LocalDensity provides Density(d.density, d.fontScale * fontScale.value), content = content)
    }
}
