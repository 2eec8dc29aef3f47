/*
 * Click handler that closes the dissolve confirmation, asks Api to dissolve the room, shows a
 * short toast with the result, and calls onLeft only when the request succeeded.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DissolveClick(private val scope: CoroutineScope, private val confirmDissolve: MutableState<Boolean>, private val ctx: Context, private val onLeft: () -> Unit, private val roomId: String) : () -> Unit {
    override fun invoke() {
        // Cleared before the request starts, so the dialog closes even when dissolving fails.
        confirmDissolve.value = false
        scope.launch {
            // Runs the request on IO; the toast and onLeft run back in the scope's context.
            val ok = withContext(Dispatchers.IO) { Api.dissolveRoom(roomId) }
            Toast.makeText(ctx, if (ok) "群已解散" else "解散失败", Toast.LENGTH_SHORT).show()
            if (ok) onLeft()
        }
    }
}
