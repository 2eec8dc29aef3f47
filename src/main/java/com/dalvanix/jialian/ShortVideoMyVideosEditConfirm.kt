/*
 * Confirm action for a caption edit: it reads and clears the edit target, then saves in a
 * coroutine through shortVideoMyVideosEditSave.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShortVideoMyVideosEditConfirm(
    private val scope: CoroutineScope,
    private val editTarget: MutableState<ShortVideoItem?>,
    private val items: SnapshotStateList<ShortVideoItem>,
    private val context: Context,
    private val editCaption: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The target is read before it is cleared, because the launched save still needs it after
        // the state is set to null.
        val target = editTarget.value
        editTarget.value = null
        // When nothing is being edited, no save is launched.
        if (target != null) {
            scope.launch {
                shortVideoMyVideosEditSave(items, context, target, editCaption)
            }
        }
    }
}
