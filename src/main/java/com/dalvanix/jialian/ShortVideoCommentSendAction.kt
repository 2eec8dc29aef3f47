/*
 * Sends the typed comment on a video as a callable action. Sending is skipped while a send is in
 * flight. Otherwise the trimmed text is posted on the IO dispatcher. On success the input and
 * reply target are cleared, the replied thread is expanded, the list is reloaded from the start
 * and the new count is published. The sending flag is always cleared in finally.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 短视频评论输入区的发送动作。 */
internal class ShortVideoCommentSendAction(
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val replyTo: MutableState<ShortVideoComment?>,
    private val byId: Map<String, ShortVideoComment>,
    private val expandedRoots: SnapshotStateList<String>,
    private val onCount: (Int) -> Unit,
    private val ctx: Context,
    private val video: ShortVideoItem,
    private val next: MutableState<Int?>,
    private val comments: SnapshotStateList<ShortVideoComment>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val count: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Blank input returns without any effect, and so does a tap that comes while the sending
        // flag is already set.
        if (sending.value || text.value.isBlank()) return
        sending.value = true
        val replyActive = replyTo.value
        val parentId = replyActive?.id
        // The reply target and its root are read before the launch, so clearing replyTo later does
        // not change which thread is expanded.
        val rootForExpand = replyActive?.let { rootIdOf(byId, it) }
        scope.launch {
            try {
                val pair = withContext(Dispatchers.IO) {
                    // A top-level comment passes an empty parent id, and the second value of the
                    // returned pair is the new comment count.
                    ShortVideoApi.comment(video.id, text.value.trim(), parentId ?: "")
                }
                val newCount = pair.second
                if (rootForExpand != null && !expandedRoots.contains(rootForExpand)) {
                    expandedRoots.add(rootForExpand)
                }
                text.value = ""
                replyTo.value = null
                // The cursor is set back to 0 before the reset reload, so the list is fetched
                // again from its start.
                next.value = 0
                loadComments(comments, next, video, error, loading, loadingMore, reset = true)
                count.intValue = newCount
                onCount(newCount)
            } catch (e: Exception) {
                // On failure the text and reply target are kept, so the user can send again.
                RainToast.error(ctx, e.message ?: "评论失败")
            } finally {
                sending.value = false
            }
        }
    }
}
