package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 头像：按用户 id（无则按名字）取色，显示名字首字。onDark=深色背景上描浅边。 */
@Composable
fun Avatar(name: String, size: Int, uid: String? = null, onDark: Boolean = false) =
    Avatar(name, avatarSeed(uid, name), size, "", onDark)

/** 指定底色的头像；emoji 非空时显示 emoji 代替首字 */
@Composable
fun Avatar(name: String, color: Color, size: Int, emoji: String, onDark: Boolean = false) {
    val shape = RoundedCornerShape((size / 8).dp)
    Box(
        Modifier.size(size.dp).clip(shape).background(if (onDark) Color.White.copy(alpha = .15f) else Color.Transparent)
            .padding(if (onDark) 1.dp else 0.dp).clip(shape).background(color),
        contentAlignment = Alignment.Center
    ) {
        Text(emoji.ifBlank { name.trim().take(1).ifBlank { "?" } }, color = Color.White, fontSize = (size * 0.42f).sp)
    }
}

/** 头像底色：同一 id（或名字）总得到同一颜色 */
fun avatarSeed(uid: String?, name: String): Color = Palette.avatarPalette(uid?.takeIf { it.isNotBlank() } ?: name)
