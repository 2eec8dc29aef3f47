package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 首页：聊天、通讯录、发现、我 四个标签页（其余标签页的内容随各自的 issue 加入） */
@Composable
fun HomeScreen(onLogout: () -> Unit) {
    val tab = remember { mutableIntStateOf(0) }
    val logoutConfirm = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
            if (tab.intValue == 3) Column {
                Text(Api.displayName ?: "", color = Palette.text, fontSize = 20.sp)
                Text("rain 号：${Api.userId?.substringBefore(":")?.removePrefix("@") ?: ""}", color = TextGray, fontSize = 14.sp)
                Text("退出登录", color = Palette.text, fontSize = 16.sp,
                    modifier = Modifier.padding(top = 24.dp).clickable { logoutConfirm.value = true })
            }
        }
        Row(Modifier.fillMaxWidth().background(Palette.card)) {
            listOf("聊天", "通讯录", "发现", "我").forEachIndexed { i, t ->
                Text(t, color = if (tab.intValue == i) weChatGreen else Palette.text, textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f).clickable { tab.intValue = i }.padding(12.dp))
            }
        }
    }
    if (logoutConfirm.value) AlertDialog(
        onDismissRequest = DismissLogoutAction(logoutConfirm),
        text = { Text("退出后不会删除任何历史数据，下次登录依然可以使用本账号。") },
        confirmButton = { TextButton(ConfirmLogoutAction(onLogout, logoutConfirm)) { Text("确定") } },
        dismissButton = { TextButton(DismissLogoutAction(logoutConfirm)) { Text("取消") } })
}
