/*
 * Holds app-wide theme colors as getters over Compose state, so a composable reading any color
 * recomposes when mode or isSystemDark changes. Most getters pick a dark or light value through
 * dark, a few return one fixed color, and avatarPalette maps strings onto eight fixed hues.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// ── 主题色盘：写入 mode 切换深浅色，UI 读取 Palette.xxx
object Palette {
    /**
     * Any value other than 1 or 2, not only 0, falls through to isSystemDark, so whoever writes
     * isSystemDark must keep it current for following the system to work.
     */
    var mode by mutableStateOf(0)          // 0=跟随系统 1=深色 2=浅色
    var isSystemDark by mutableStateOf(false)
    val dark: Boolean get() = when (mode) { 1 -> true; 2 -> false; else -> isSystemDark }
    val bg get() = if (dark) Color(0xFF111111) else bgGray
    val card get() = if (dark) Color(0xFF191919) else Color.White
    val cardAlt get() = if (dark) Color(0xFF232323) else Color(0xFFF7F7F7)
    val text get() = if (dark) Color(0xFFE5E5E5) else Color(0xFF1A1A1A)
    val sub get() = if (dark) Color(0xFF8A8A8A) else Color(0xFF8A8A8A)
    val divider get() = if (dark) Color(0xFF232323) else bgGray
    val bubbleMine get() = if (dark) Color(0xFF3EB575) else bubbleGreen
    val bubbleOther get() = if (dark) Color(0xFF2C2C2C) else Color.White
    val inputBar get() = if (dark) Color(0xFF191919) else Color(0xFFF7F7F7)
    val inputField get() = if (dark) Color(0xFF2C2C2C) else Color.White
    val accent get() = weChatGreen
    val amber get() = Color(0xFFFA9D3B)
    val blueBright get() = Color(0xFF576B95)
    val hint get() = Color(0xFF999999)
    val chip get() = if (dark) Color(0xFF2A2A2A) else Color.White
    val title get() = if (dark) Color(0xFFE6E6E6) else Color(0xFF333333)
    val chipStrong get() = if (dark) accent else Color(0xFF2F2F2F)
    val chipStrongText get() = if (dark) Color(0xFFF5F5F5) else Color(0xFFDDDDDD)
    /**
     * avatarPalette indexes this list with floorMod, which keeps the index in 0..7 even for
     * negative hash codes: a hash of -3 gives floorMod(-3, 8) = 5.
     */
    private val avatarColors = listOf(0xFF5B8FF9, 0xFF61DDAA, 0xFFF6BD16, 0xFF7262FD, 0xFF78D3F8, 0xFF9661BC, 0xFFF6903D, 0xFF008685)
    /** 同一字符串总得到同一头像底色 */
    fun avatarPalette(seed: String) = Color(avatarColors[Math.floorMod(seed.hashCode(), avatarColors.size)])
}
