package com.dalvanix.jialian

import androidx.compose.runtime.Composable

/** 会话页：消息列表 + 输入栏 */
@Composable
fun ChatScreen(roomId: String, name: String, onBack: () -> Unit): Unit = TODO("03")
