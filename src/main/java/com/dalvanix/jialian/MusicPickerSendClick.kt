/*
 * Marks the track as sending, then sends it to the room and calls Outbox.pump in a coroutine.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 发送点击:已有发送中的曲目时忽略;发送结束后清除发送中状态。 */
internal class MusicPickerSendClick(
    private val track: Track,
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Long?>,
    private val ctx: Context,
    private val roomId: String,
    private val onSent: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        // The mark is set before launching, so a quick second click returns.
        if (sendingState.value != null) return; sendingState.value = track.id
        // finally clears the mark on success or failure; onSent runs only on success.
        scope.launch { try { MusicLib.send(ctx,roomId,track); Outbox.pump(ctx); onSent() } catch (e:Exception){} finally { sendingState.value = null } }
    }
}
