package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun publishMoment(
    vid: String?,
    bytesList: List<ByteArray>,
    ctx: Context,
    feedState: LazyListState,
    text: String,
    pendingThumb: MutableState<String>,
    pendingDur: MutableLongState,
    draft: MutableState<String>,
    pendingImgs: MutableState<List<ByteArray>>,
    pendingVideo: MutableState<String?>,
    composerOpen: MutableState<Boolean>,
    tick: MutableIntState,
    uploading: MutableState<Boolean>,
) {
    // Any failure leaves the draft, picked media and composer unchanged so the post can be
    // retried; the catch shows the error.
    try {
        // A picked video is referenced by id; otherwise the images are uploaded and joined with '|'
        val media = if (vid != null) "vid:$vid"
        else if (bytesList.isNotEmpty()) withContext(Dispatchers.IO) { uploadMomentMedia(bytesList) }
        else ""
        withContext(Dispatchers.IO) {
            postMoment(text, media, pendingThumb, pendingDur)
        }
        // These are reset only after the server has accepted the post.
        draft.value = ""
        pendingImgs.value = emptyList()
        pendingVideo.value = null
        pendingThumb.value = ""
        pendingDur.longValue = 0L
        composerOpen.value = false
        RainToast.success(ctx, "已发布")
        // Incrementing tick signals a refresh to whatever reads it.
        tick.intValue = tick.intValue + 1
        feedState.animateScrollToItem(0)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        RainToast.error(ctx, e.message ?: "发布失败")
    }
    // Reached after success or any caught exception, so the busy flag is cleared either way.
    uploading.value = false
}
