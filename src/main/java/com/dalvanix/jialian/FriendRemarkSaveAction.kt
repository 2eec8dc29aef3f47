/*
 * Click handler that trims the typed remark, saves it in a coroutine and closes the editor.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FriendRemarkSaveAction(
    private val scope: CoroutineScope,
    private val inputState: MutableState<String>,
    private val ctx: Context,
    private val uid: String,
    private val remarkState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val s = inputState.value.trim()
        scope.launch { saveFriendRemark(s, ctx, uid, remarkState) }
        // Editing closes at once, before the save finishes; if the save fails, the shown remark
        // stays as it was.
        editingState.value = false
    }
}
