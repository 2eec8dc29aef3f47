package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 保存新文案；成功后替换列表里这条视频 */
suspend fun shortVideoMyVideosEditSave(items: SnapshotStateList<ShortVideoItem>, context: Context, target: ShortVideoItem, editCaption: MutableState<String>) {
    val caption = editCaption.value.trim()
    try {
        withContext(Dispatchers.IO) { ShortVideoApi.updateVideo(target.id, caption) }
        val i = items.indexOfFirst { it.id == target.id }
        if (i >= 0) items[i] = items[i].copy(caption = caption)
    } catch (e: Exception) {
        RainToast.error(context, e.message ?: "保存失败")
    }
}
