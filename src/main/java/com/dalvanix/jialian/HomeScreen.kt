package com.dalvanix.jialian

import androidx.compose.runtime.Composable

/** 首页：聊天、通讯录、发现、我 四个标签页 */
@Composable
fun HomeScreen(onLogout: () -> Unit): Unit = TODO("03")
