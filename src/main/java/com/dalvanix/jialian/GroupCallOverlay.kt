/*
 * Renders the group call UI from GroupCall's shared state: nothing when idle, a small top popup
 * when minimized, and a full-screen dialog otherwise. The dialog shows either the incoming invite
 * with accept and reject, or the active call with a two-column participant grid, a timer and
 * controls. Buttons call GroupCall or prebuilt click lambdas, and the UI redraws from the state
 * values it reads.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer

/** 群通话界面：来电（接听/拒绝）、通话中（成员格子、静音、免提、邀请、最小化、挂断）；最小化后顶部一条小栏 */
@Composable
fun GroupCallOverlay(ctx: Context) {
    val st = GroupCall.state.intValue
    if (st == GroupCall.STATE_IDLE) return
    // When minimized, the popup shows the connected count and tapping it runs
    // GroupCallMiniBarMinimize. The full dialog is skipped.
    if (GroupCall.minimized.value) {
        Popup(alignment = Alignment.TopCenter) {
            Text("群通话中 · ${GroupCall.connectedCount()} 人 · 点此返回", color = Color.White, fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp).clip(RoundedCornerShape(16.dp)).background(weChatGreen).clickable(onClick = GroupCallMiniBarMinimize).padding(horizontal = 16.dp, vertical = 8.dp))
        }
        return
    }
    var elapsed by remember { mutableLongStateOf(0L) }
    // The loop restarts whenever st changes and ticks every 500 ms while the call is active, so
    // the seconds shown lag the clock by under half a second. It stops once the state leaves
    // active.
    LaunchedEffect(st) { while (GroupCall.state.intValue == GroupCall.STATE_ACTIVE) { elapsed = (System.currentTimeMillis() - GroupCall.startedAt.longValue) / 1000; delay(500) } }
    // Back press is disabled, and the platform width limit is off so the column can fill the
    // screen.
    Dialog(onDismissRequest = GroupCallOverlayNoop, properties = DialogProperties(dismissOnBackPress = false, usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color(0xFF1E1E1E)).padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (st == GroupCall.STATE_INCOMING) {
                Spacer(Modifier.height(80.dp))
                Avatar(GroupCall.hostName.value, 96, onDark = true)
                Spacer(Modifier.height(16.dp))
                Text("${GroupCall.hostName.value} 邀请你加入${if (GroupCall.isVideo.value) "视频" else "语音"}群通话", color = Color.White, fontSize = 18.sp)
                Text(GroupCall.callTitle.value, color = Color(0xFF9E9E9E), fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    GroupButton("拒绝", dangerRed) { GroupCall.reject(ctx) }
                    GroupButton("接听", weChatGreen) { GroupCall.accept(ctx) }
                }
                return@Column
            }
            // The elapsed seconds are split into two-digit minutes and seconds. For example,
            // startedAt 10 000 ms and now 75 400 ms give 65 s, shown as 01:05. Hours are not split
            // out, so 3 725 s shows as 62:05.
            Text("群通话 ${GroupCall.connectedCount()}/${GroupCall.participants.size} 人 · %02d:%02d".format(elapsed / 60, elapsed % 60), color = Color.White, fontSize = 16.sp)
            Spacer(Modifier.height(16.dp))
            // 每人一格：有视频画面就显示，否则头像；没连上的显示「连接中」
            GroupCall.participants.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    row.forEach { p ->
                        Box(Modifier.weight(1f).height(180.dp).padding(4.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF2C2C2C)), contentAlignment = Alignment.Center) {
                            // Your own tile uses the local track, and other tiles look up
                            // remoteTracks by participant key. A null track falls back to the
                            // avatar.
                            val track = if (p == GroupCall.meShort()) GroupCall.localVideoTrack.value else GroupCall.remoteTracks[p]
                            // The renderer is created once per view, initialized with the shared
                            // EGL context and added as a sink. On release it is removed from the
                            // track, with errors ignored, and then released.
                            if (track != null) AndroidView(factory = { c -> SurfaceViewRenderer(c).apply { init(GroupCall.egl.eglBaseContext, null); track.addSink(this) } }, update = GroupVideoViewIgnore, onRelease = { r -> track.runCatching { removeSink(r) }; r.release() }, modifier = Modifier.fillMaxSize())
                            else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Avatar(GroupCall.names[p] ?: p, 56, onDark = true)
                                Text(GroupCall.names[p] ?: p, color = Color.White, fontSize = 13.sp)
                                // The connecting label is never shown for yourself. A peer missing
                                // from connectedPeers counts as not connected.
                                if (p != GroupCall.meShort() && GroupCall.connectedPeers[p] != true) Text("连接中", color = Color(0xFF9E9E9E), fontSize = 12.sp)
                            }
                        }
                    }
                    // With an odd count the last row holds one tile, and a weighted spacer keeps
                    // that tile at half width instead of stretching it.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                GroupButton(if (GroupCall.muted.value) "取消静音" else "静音", Color(0xFF3A3A3A), GroupActiveMuteClick)
                GroupButton(if (GroupCall.speaker.value) "免提已开" else "免提已关", Color(0xFF3A3A3A)) { GroupCall.toggleSpeaker(ctx) }
                GroupButton("邀请", Color(0xFF3A3A3A)) { GroupCall.inviteMore(ctx) }
                GroupButton("最小化", Color(0xFF3A3A3A), GroupActiveMinimizeClick)
                // The host sees 结束 and everyone else sees 离开, but both labels call hangup.
                GroupButton(if (GroupCall.hostShort() == GroupCall.meShort()) "结束" else "离开", dangerRed) { GroupCall.hangup(ctx) }
            }
        }
    }
}

/**
 * A 56 dp colored circle with a label below it. The whole column is the tap target.
 */
@Composable
private fun GroupButton(label: String, color: Color, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(color))
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color(0xFFDDDDDD), fontSize = 12.sp)
    }
}
