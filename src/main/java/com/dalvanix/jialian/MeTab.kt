package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 首页标签：我 */
@Composable
fun MeTab(onLogout: () -> Unit) {
    val logoutConfirm = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        Column(Modifier.fillMaxWidth().background(Palette.card).padding(20.dp)) {
            Text(Api.displayName ?: "", color = Palette.text, fontSize = 20.sp)
            Text("rain 号：" + (Api.userId ?: "").substringBefore(":").removePrefix("@"), color = Palette.sub, fontSize = 14.sp)
        }
        Spacer(Modifier.height(10.dp))
        Column(Modifier.fillMaxWidth().background(Palette.card)) {
            MenuRow("退出登录") { logoutConfirm.value = true }
        }
    }
    if (logoutConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissLogoutAction(logoutConfirm),
            text = { Text("退出后不会删除任何历史数据，下次登录依然可以使用本账号。") },
            confirmButton = { TextButton(onClick = ConfirmLogoutAction(onLogout, logoutConfirm)) { Text("确定") } },
            dismissButton = { TextButton(onClick = DismissLogoutAction(logoutConfirm)) { Text("取消") } },
        )
    }
}
