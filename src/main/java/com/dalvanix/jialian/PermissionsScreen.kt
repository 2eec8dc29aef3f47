package com.dalvanix.jialian

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** 系统权限管理：各权限的用途与是否已授权，未授权的点一下申请 */
@Composable
fun PermissionsScreen(onBack: () -> Unit) {
    HideBottomBar()
    BackHandler { onBack() }
    val ctx = LocalContext.current
    val answers = remember { mutableIntStateOf(0) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), PermissionCallback(answers))
    val items = listOf(
        PermItem(Manifest.permission.POST_NOTIFICATIONS, "通知", "新消息、来电提醒"),
        PermItem(Manifest.permission.CAMERA, "相机", "拍照、视频通话"),
        PermItem(Manifest.permission.RECORD_AUDIO, "麦克风", "语音消息、通话"),
        PermItem(Manifest.permission.ACCESS_FINE_LOCATION, "位置", "附近的人、共享位置"),
    ).filterNot { Build.VERSION.SDK_INT < 33 && postNotificationsFilter()(it) }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("系统权限管理", onBack)
        items.forEach { p ->
            val granted = remember(answers.intValue) { ContextCompat.checkSelfPermission(ctx, p.perm) == PackageManager.PERMISSION_GRANTED }
            Row(Modifier.fillMaxWidth().background(Palette.card).clickable(enabled = !granted) { launcher.launch(p.perm) }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text(p.name, color = Palette.text, fontSize = 15.sp); Text(p.desc, color = textGray, fontSize = 12.sp) }
                Text(if (granted) "已开启" else "去开启", color = if (granted) textGray else weChatGreen, fontSize = 14.sp)
            }
        }
    }
}
