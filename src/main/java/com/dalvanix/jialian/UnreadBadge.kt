package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 红色未读数 */
@Composable
fun UnreadBadge(count: Int, modifier: Modifier) =
    Text("$count", modifier.background(dangerRed, CircleShape).padding(horizontal = 6.dp), color = Color.White, fontSize = 11.sp)
