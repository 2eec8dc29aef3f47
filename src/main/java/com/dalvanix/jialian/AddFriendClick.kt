/*
 * Click handler that normalises the typed ID and launches the add-friend work in the supplied
 * coroutine scope, so the click returns at once.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddFriendClick(
    private val scope: CoroutineScope,
    private val addId: MutableState<String>,
    private val ctx: Context,
    private val addMsg: MutableState<String>,
    private val showAdd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Trimming and lowercasing turn "  Bob " into "bob"; an entry that is blank after trimming
        // launches nothing.
        val target = addId.value.trim().lowercase()
        if (target.isBlank()) return
        scope.launch {
            AddFriendTask(target, ctx, addMsg, showAdd)()
        }
    }
}
