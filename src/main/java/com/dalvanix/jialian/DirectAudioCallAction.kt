/*
 * Opens a direct call with a friend. It first hides the call-type picker, then hands the scope,
 * uid, context and remark and name states to openFriendDirectCall, with false as the last argument
 * where the video action passes true.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DirectAudioCallAction(
    private val pickCallType: MutableState<Boolean>, private val scope: CoroutineScope,
    private val uid: String, private val ctx: Context,
    private val remark: MutableState<String>, private val name: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pickCallType.value = false
        openFriendDirectCall(
            scope,
            uid,
            ctx,
            remark,
            name,
            false,
        )
    }
}
