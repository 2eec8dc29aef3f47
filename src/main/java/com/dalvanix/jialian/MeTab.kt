package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
    val page = remember { mutableStateOf("") }
    val back = { page.value = "" }
    when (page.value) {
        "profile" -> return ProfileNewScreen(back)
        "settings" -> return SettingsScreen(back, { page.value = "profile" }, onLogout)
        "privacy" -> return PrivacyScreen(back) { page.value = "perms" }
        "perms" -> return PermissionsScreen { page.value = "privacy" }
        "security" -> return AccountSecurityScreen(back, onLogout)
        "export" -> return ChatExportScreen(back)
        "calls" -> return CallLogScreen(back)
        "favs" -> return FavoritesScreen(back)
    }
    Column(Modifier.fillMaxSize().background(Palette.bg).verticalScroll(rememberScrollState())) {
        Column(Modifier.fillMaxWidth().background(Palette.card).clickable { page.value = "profile" }.padding(20.dp)) {
            Text(Api.displayName ?: "", color = Palette.text, fontSize = 20.sp)
            Text("rain 号：" + (Api.userId ?: "").substringBefore(":").removePrefix("@"), color = Palette.sub, fontSize = 14.sp)
        }
        Spacer(Modifier.height(10.dp))
        Column(Modifier.fillMaxWidth().background(Palette.card)) {
            MenuRow("收藏") { page.value = "favs" }
            MenuRow("设置") { page.value = "settings" }
            MenuRow("隐私") { page.value = "privacy" }
            MenuRow("账号与安全") { page.value = "security" }
            MenuRow("聊天记录迁移") { page.value = "export" }
            MenuRow("通话记录") { page.value = "calls" }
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
