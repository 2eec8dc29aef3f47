/*
 * Draws a full-width 40 dp strip that records a voice clip while held. A press starts recording
 * into a fixed cache file, and sliding up cancels. On release the clip is either discarded or
 * queued for the room through Outbox in the caller's scope. All recording state lives in
 * caller-owned MutableStates that the gesture loop reads and writes, so other UI can follow them.
 */
package com.dalvanix.jialian

import android.content.Context
import android.media.MediaRecorder

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
internal fun VoiceRecordingGestureBox(
    ctx: Context,
    chatVoiceRecording: MutableState<Boolean>,
    chatVoiceRecorder: MutableState<MediaRecorder?>,
    chatVoiceRecStart: MutableLongState,
    chatVoiceHolding: MutableState<Boolean>,
    holdCancel: MutableState<Boolean>,
    scope: CoroutineScope,
    roomId: String
) {
    Box(
        modifier = Modifier.fillMaxWidth().height(40.dp)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Deletes any earlier clip first. The flags are set only when a non-null
                    // recorder comes back; otherwise, including on any thrown error, an error
                    // toast is shown.
                    fun beginRecording() {
                        var success = false
                        try {
                            val updatesDir = File(ctx.cacheDir, "updates")
                            updatesDir.mkdirs()
                            val out = File(ctx.cacheDir, "updates/voice.m4a")
                            if (out.exists()) out.delete()
                            val r = startRecording(ctx, out)
                            if (r != null) {
                                chatVoiceRecorder.value = r
                                chatVoiceRecording.value = true
                                // The release path subtracts this timestamp to get the clip
                                // length.
                                chatVoiceRecStart.longValue = System.currentTimeMillis()
                                chatVoiceHolding.value = true
                                success = true
                            }
                        } catch (_: Throwable) {}
                        if (!success) {
                            RainToast.error(ctx, "录音启动失败")
                        }
                    }

                    // Accepting an already consumed down lets the hold begin even if another
                    // handler claimed the press.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val startY = down.position.y
                    var cancelled = false
                    // A recording still marked active is not restarted.
                    if (!chatVoiceRecording.value) {
                        beginRecording()
                    }
                    var event = awaitPointerEvent()
                    while (true) {
                        // With no pointer changes the loop ends and the gesture is handled as a
                        // release.
                        val change = event.changes.firstOrNull() ?: break
                        val curY = change.position.y
                        // Sliding up more than 60 px marks the recording as cancelled
                        if (startY - curY > 60f) {
                            // Y grows downward, so a start at 500 and a finger at 430 gives 70 and
                            // cancels. The flag is never cleared within the gesture, so sliding
                            // back down does not undo it.
                            cancelled = true
                            holdCancel.value = true
                        }
                        if (!change.pressed) {
                            break
                        }
                        event = awaitPointerEvent()
                    }
                    if (cancelled) {
                        // Stop and release sit in separate try blocks so release still runs when
                        // stop throws.
                        try { chatVoiceRecorder.value?.stop() } catch (_: Exception) {}
                        try { chatVoiceRecorder.value?.release() } catch (_: Exception) {}
                        chatVoiceRecorder.value = null
                        chatVoiceRecording.value = false
                        chatVoiceHolding.value = false
                        holdCancel.value = false
                        RainToast.success(ctx, "已取消")
                    } else {
                        chatVoiceHolding.value = false
                        holdCancel.value = false
                        // If recording never started, release only clears the hold flags.
                        if (chatVoiceRecording.value) {
                            try { chatVoiceRecorder.value?.stop() } catch (_: Exception) {}
                            try { chatVoiceRecorder.value?.release() } catch (_: Exception) {}
                            chatVoiceRecorder.value = null
                            chatVoiceRecording.value = false
                            val out = File(ctx.cacheDir, "updates/voice.m4a")
                            // For example, a 600 ms hold or a 1500-byte file gets the too-short
                            // toast even though the file exists.
                            val dur = System.currentTimeMillis() - chatVoiceRecStart.longValue
                            // Recordings that are too small or too short are not sent
                            if (out.exists() && out.length() > 2000 && dur > 800) {
                                // File reading and upload run off the gesture loop; failures show
                                // an error toast.
                                scope.launch {
                                    // Cancellation is rethrown so the scope can cancel the job;
                                    // any other exception becomes an error toast carrying its
                                    // message.
                                    try {
                                        // The whole clip is read into memory and queued as
                                        // audio/mp4 with a duration field in its JSON metadata,
                                        // then Outbox.pump is called.
                                        Outbox.enqueueMedia(ctx, roomId, "audio", out.readBytes(), "audio/mp4", JSONObject().put("duration", AudioDuration(out).run()))
                                        Outbox.pump(ctx)
                                    } catch (e: CancellationException) { throw e
                                    } catch (e: Exception) { RainToast.error(ctx, "语音发送失败：${e.message ?: "请重试"}") }
                                }
                            } else {
                                RainToast.success(ctx, "说话时间太短")
                            }
                        }
                    }
                }
            }
    )
}
