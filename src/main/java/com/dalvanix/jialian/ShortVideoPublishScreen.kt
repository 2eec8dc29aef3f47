/*
 * Lets the user pick a video, write a caption and, for long clips, choose a 60-second window. It
 * then hands the upload to a background job and polls that job. The picker result goes to
 * loadPickedVideo, which receives the duration, codec, file, thumbnail, autoTrim and error states
 * held here. uploadVideoInBackground reads those states and is given workId, and a new workId
 * restarts the polling effect that reports success or failure on the page. busy disables both
 * buttons and is passed to both helpers.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.UUID
import androidx.compose.runtime.LaunchedEffect
import androidx.work.WorkInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 发布短视频：选视频（超过 60 秒时拖动选择截取起点）、写文案，交给后台上传 */
@Composable
fun ShortVideoPublishScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val durationMs = remember { mutableLongStateOf(0L) }
    val trimStartMs = remember { mutableLongStateOf(0L) }
    val codecMime = remember { mutableStateOf<String?>(null) }
    val file = remember { mutableStateOf<File?>(null) }
    val thumb = remember { mutableStateOf<Bitmap?>(null) }
    val autoTrim = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val caption = remember { mutableStateOf("") }
    val workId = remember { mutableStateOf<UUID?>(null) }
    // A cancelled picker returns null and leaves the current selection as it was. A new pick
    // clears the old error before loading.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { error.value = null; loadPickedVideo(ctx, busy, status, uri, durationMs, trimStartMs, codecMime, file, thumb, autoTrim, error) }
    }
    // 跟进后台上传：完成或失败显示在页上
    LaunchedEffect(workId.value) {
        // workId starts as null, so the effect returns at once until an upload has been queued.
        val id = workId.value ?: return@LaunchedEffect
        // Polls once a second. A null WorkInfo or any unfinished state keeps the loop going, and
        // only SUCCEEDED, FAILED or CANCELLED end it. A change of workId cancels this loop and
        // starts one for the new job.
        while (true) {
            val st = withContext(Dispatchers.IO) { workInfoById(ctx, id) }?.state
            if (st == WorkInfo.State.SUCCEEDED) { status.value = "发布完成"; break }
            if (st == WorkInfo.State.FAILED || st == WorkInfo.State.CANCELLED) { status.value = ""; error.value = "上传失败"; break }
            delay(1000)
        }
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("发布视频", onBack)
        Column(Modifier.padding(16.dp)) {
            thumb.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(200.dp)) }
            Button({ pick.launch("video/*") }, enabled = !busy.value) { Text(if (file.value == null) "选择视频" else "重新选择") }
            if (file.value != null) Text("时长 ${durationMs.longValue / 1000} 秒", color = TextGray, fontSize = 13.sp)
            if (autoTrim.value) {
                // The range ends at the duration minus 60 000 ms, so any chosen start leaves a
                // full minute. For example, a 95 000 ms clip allows starts from 0 to 35 000 ms.
                Slider(trimStartMs.longValue.toFloat(), { trimStartMs.longValue = it.toLong() }, valueRange = 0f..(durationMs.longValue - 60_000L).toFloat())
                // Both ends are whole seconds from integer division. For example, a start of 35
                // 900 ms reads as 35–95 seconds.
                Text("截取 ${trimStartMs.longValue / 1000}–${trimStartMs.longValue / 1000 + 60} 秒", color = TextGray, fontSize = 13.sp)
            }
            OutlinedTextField(caption.value, { caption.value = it }, Modifier.fillMaxWidth(), label = { Text("说点什么…") })
            // busy is set before the coroutine starts, so the button is disabled at once and a
            // second tap cannot queue another upload while the first is being prepared.
            Button({ busy.value = true; scope.launch { uploadVideoInBackground(ctx, file, durationMs, codecMime, status, trimStartMs, caption, workId, error, busy) } },
                enabled = file.value != null && !busy.value) { Text("发布") }
            if (status.value.isNotEmpty()) Text(status.value, color = TextGray, fontSize = 13.sp)
            error.value?.let { Text(it, color = Color.Red, fontSize = 13.sp) }
        }
    }
}
