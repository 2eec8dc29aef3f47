/*
 * Confirm action for deleting a video: it clears the pending delete target, deletes the item by id
 * through ShortVideoApi on the IO dispatcher, then drops it from the shared list.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ShortVideoMyVideosDeleteConfirm(
    private val scope: CoroutineScope,
    private val deleteTarget: MutableState<ShortVideoItem?>,
    private val items: SnapshotStateList<ShortVideoItem>,
    private val item: ShortVideoItem,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The target is cleared before the launch, so it is reset even when the request later
        // fails.
        deleteTarget.value = null
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ShortVideoApi.deleteVideo(item.id) }
                // This runs only if the delete call returns without throwing, back on the scope's
                // dispatcher, so a failed request leaves the item listed.
                items.remove(item)
            } catch (e: Exception) {
                // A null exception message falls back to the fixed failure text.
                RainToast.error(context, e.message ?: "删除失败")
            }
        }
    }
}
