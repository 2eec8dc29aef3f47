package com.dalvanix.jialian

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 我的视频：列表、改文案、删除 */
@Composable
fun ShortVideoMyVideosScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateListOf<ShortVideoItem>() }
    val deleteTarget = remember { mutableStateOf<ShortVideoItem?>(null) }
    val editTarget = remember { mutableStateOf<ShortVideoItem?>(null) }
    val editCaption = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        try { items.addAll(withContext(Dispatchers.IO) { ShortVideoApi.myVideos() }) } catch (e: Exception) { RainToast.error(ctx, e.message ?: "加载失败") }
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("我的视频", onBack)
        if (items.isEmpty()) EmptyState("还没有发布视频", "在视频号里点「发布」上传短视频")
        LazyColumn {
            items(items, key = { it.id }) { v ->
                Row(Modifier.fillMaxWidth().background(Palette.card).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(v.caption.ifBlank { "（无文案）" }, color = Palette.text, fontSize = 15.sp)
                        Text("♥ ${v.likeCount}  评论 ${v.commentCount}", color = TextGray, fontSize = 12.sp)
                    }
                    Text("编辑", Modifier.clickable { editCaption.value = v.caption; editTarget.value = v }.padding(8.dp), color = weChatGreen, fontSize = 14.sp)
                    Text("删除", Modifier.clickable { deleteTarget.value = v }.padding(8.dp), color = dangerRed, fontSize = 14.sp)
                }
            }
        }
    }
    deleteTarget.value?.let { v ->
        AlertDialog(onDismissRequest = ShortVideoMyVideosDeleteDismiss(deleteTarget), text = { Text("删除后不可恢复，确定删除这个视频？") },
            confirmButton = { TextButton(ShortVideoMyVideosDeleteConfirm(scope, deleteTarget, items, v, ctx)) { Text("确定删除") } },
            dismissButton = { TextButton(ShortVideoMyVideosDeleteDismiss(deleteTarget)) { Text("取消") } })
    }
    if (editTarget.value != null) {
        AlertDialog(onDismissRequest = ShortVideoMyVideosEditDismiss(editTarget), title = { Text("编辑文案") },
            text = { OutlinedTextField(editCaption.value, ShortVideoMyVideosEditCaptionChange(editCaption)) },
            confirmButton = { TextButton(ShortVideoMyVideosEditConfirm(scope, editTarget, items, ctx, editCaption)) { Text("保存") } },
            dismissButton = { TextButton(ShortVideoMyVideosEditDismiss(editTarget)) { Text("取消") } })
    }
}
