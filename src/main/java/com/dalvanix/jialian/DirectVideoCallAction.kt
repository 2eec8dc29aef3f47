/*
 * Hides the call-type picker and opens a direct call with the friend through openFriendDirectCall.
 * The picker flag is cleared first, so the dialog closes before the call opening starts.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same as DirectAudioCallAction, except true is passed as the final argument.
 */
internal class DirectVideoCallAction(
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
            true,
        )
    }
}
