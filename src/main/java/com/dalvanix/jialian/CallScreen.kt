/*
 * Draws the full-screen call UI for a one-to-one call and lets the user upgrade it to a group
 * call. CallBody reads the shared Call state (0 idle, 1 calling, 2 incoming, 3 connected) and from
 * it chooses the video views, status text and button row. While CallBody is shown, it polls the
 * call room every 2 seconds and passes call signals to Call.onSignal, and it ticks a timer while
 * connected. CallOverlay puts CallBody in a dialog that cannot be dismissed, but only for voice
 * calls that are not minimized. The glyph and button composables draw icons on a Canvas, picked by
 * a numeric kind, and doInvite moves both parties into a newly created group room.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.SurfaceViewRenderer

/**
 * Draws nothing while the state is 0. With renderVideo false it leaves out both video views and
 * paints a transparent background, so the body can be laid over another surface.
 */
@Composable
fun CallBody(ctx: Context, renderVideo: Boolean = true) {
    // 状态：0 空闲，1 呼叫中，2 来电，3 通话中
    val st by Call.state
    // Returning here also skips creating every remembered value and effect below, so they start
    // fresh on the next call.
    if (st == 0) return
    // 扬声器按钮跟随实际状态（来电默认免提时接听后已打开）
    var speaker by remember(st == 2) { mutableStateOf(try { (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn } catch (_: Exception) { false }) }
    // Whole seconds since Call.startedAt, written only by the timer loop below while the state is
    // 3.
    var elapsed by remember { mutableStateOf(0L) }
    // 通话中可邀请一位家人加入，当前 1:1 通话会转为群通话
    val scope = rememberCoroutineScope()
    // Opening the dialog is what triggers the family-list fetch, because the effect below is keyed
    // on this flag.
    val inviteDlg = remember { mutableStateOf(false) }
    // Shared with the invite row and cancel handlers; doInvite sets it while converting and clears
    // it in its finally block.
    val inviteBusy = remember { mutableStateOf(false) }
    // Pairs of (bare user id, display name), filled by the fetch effect.
    var inviteFriends by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // 只在打开邀请弹窗时拉取家人列表
    LaunchedEffect(inviteDlg.value) {
        // When the dialog closes, the key changes, the running fetch is cancelled and the effect
        // stops here without loading anything.
        if (!inviteDlg.value) return@LaunchedEffect
        try {
            // A null result is allowed and produces an empty list instead of an error.
            val rows = withContext(Dispatchers.IO) { HttpUtils.getFriendList() }
            // Reduces a full id to its bare form, for example "@abc:host" becomes "abc", so it
            // matches the bare ids in the list and the user is left out.
            val meShort = (Api.userId ?: "").substringBefore(":").removePrefix("@")
            val peerName = Call.peerName.value
            val out = ArrayList<Pair<String, String>>()
            if (rows != null) for (i in 0 until rows.length()) {
                val o = rows.getJSONObject(i); val id = o.optString("id")
                // Blank ids are skipped as well as the user's own entry.
                if (id.isBlank() || id == meShort) continue
                // The current peer is filtered by display name, so any friend whose name equals
                // the peer's name is hidden too.
                if (o.optString("name") == peerName) continue
                // The display name prefers the remark, then the name, then the raw id.
                val remark = o.optString("remark"); val dn = if (remark.isNotBlank()) remark else o.optString("name").ifBlank { id }
                out.add(id to dn)
            }
            // On failure the catch leaves the previous list in place and shows a toast.
            inviteFriends = out
        } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; Toast.makeText(ctx, "获取家人列表失败：${e.message ?: ""}", Toast.LENGTH_SHORT).show() }
    }

    // Keyed on Unit, so this loop runs once for as long as CallBody is composed and is cancelled
    // when it leaves. Each pass fetches the room's messages, skips the user's own messages and any
    // without content, and passes every "rain.call" payload to Call.onSignal along with the event
    // id and server timestamp.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                val rid = Call.roomId.value
                // Reads the live state rather than the captured st, so the loop picks up state
                // changes without restarting.
                if (rid.isNotBlank() && Call.state.value != 0) {
                    val arr = withContext(Dispatchers.IO) { HttpUtils.getRoomMessages(rid) }
                    for (i in 0 until arr.length()) {
                        val ev = arr.getJSONObject(i)
                        // Signals sent from this device would otherwise be handled as if they came
                        // from the peer.
                        if (ev.optString("sender") == Api.userId) continue
                        val c = ev.optJSONObject("content") ?: continue
                        if (c.optString("msgtype") == "rain.call") {
                            Call.onSignal(ctx, rid, c, "", ev.optString("event_id"), ev.optLong("origin_server_ts"))
                        }
                    }
                }
            } catch (_: Exception) {}
            // The delay sits outside the try, so a failed poll still waits 2 seconds before the
            // next attempt.
            delay(2000)
        }
    }

    // Restarts whenever the state or the start time changes, and the loop ends as soon as the
    // state leaves 3.
    LaunchedEffect(st, Call.startedAt.value) {
        while (Call.state.value == 3) {
            val s = Call.startedAt.value
            // If startedAt was 125 000 ms ago, elapsed is 125, which the status line shows as
            // "02:05". A start time of 0 or less shows 00:00.
            elapsed = if (s > 0) (System.currentTimeMillis() - s) / 1000 else 0
            delay(500)
        }
    }

    // An incoming video call (state 2) still shows the avatar and the accept and reject buttons,
    // not the video.
    val showVideo = Call.isVideo.value && (st == 1 || st == 3)
    // Gradient from dark grey to near-black behind a voice call; fully transparent when another
    // layer draws the background.
    val bgBrush = if (renderVideo) Brush.verticalGradient(listOf(Color(0xFF3B3B3B), Color(0xFF141414))) else SolidColor(Color.Transparent)
    Box(Modifier.fillMaxSize().background(bgBrush)) {
        // Each view below is created only when its track exists. A track appearing later adds the
        // view on recomposition.
        if (showVideo && renderVideo) {
            // onRelease detaches the renderer from the track and releases it, so frames stop going
            // to a released view and its EGL context and render thread end.
            Call.remoteVideo.value?.let { rt ->
                AndroidView(factory = { c -> Log.w("rainvideo", "remote renderer create"); SurfaceViewRenderer(c).apply { init(Call.egl.eglBaseContext, null); setMirror(false); rt.addSink(this) } }, update = { r -> Log.w("rainvideo", "remote renderer update") }, onRelease = { r -> Call.remoteVideo.value?.runCatching { removeSink(r) }; r.release() }, modifier = Modifier.fillMaxSize())
            }
            // The local preview is mirrored and uses setZOrderMediaOverlay, so its SurfaceView
            // composes above the full-screen remote surface in the top-end corner.
            Call.localVideoTrack.value?.let { lt ->
                AndroidView(factory = { c -> Log.w("rainvideo", "local renderer create"); SurfaceViewRenderer(c).apply { init(Call.egl.eglBaseContext, null); setMirror(true); setEnableHardwareScaler(true); setZOrderMediaOverlay(true); lt.addSink(this) } }, update = { r -> Log.w("rainvideo", "local renderer update") }, onRelease = { r -> Call.localVideoTrack.value?.runCatching { removeSink(r) }; r.release() }, modifier = Modifier.align(Alignment.TopEnd).padding(top = 60.dp, end = 16.dp).size(110.dp, 160.dp).clip(RoundedCornerShape(8.dp)))
            }
        }
        // Drawn after the video views inside the Box, so the controls sit on top of them.
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // 顶部：最小化按钮与"邀请"按钮
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // 最小化成悬浮小窗
                if (st == 1 || st == 3) MinimizeGlyph(Color.White, onClick = { if (!CallFloat.canOverlay(ctx)) { Toast.makeText(ctx, "请允许「显示在其他应用上层」，这样退到桌面也能看到通话小窗", Toast.LENGTH_LONG).show(); try { ctx.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {} }; Call.minimized.value = true })
                // Pushes the invite chip to the right edge, away from the minimize glyph.
                Spacer(Modifier.weight(1f))
                // Inviting is offered only once connected, because doInvite needs a peer in the
                // current room.
                if (st == 3) {
                    Text("邀请", color = Color.White, fontSize = 15.sp, modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0x33FFFFFF)).clickable { inviteDlg.value = true }.padding(horizontal = 14.dp, vertical = 6.dp).padding(end = 4.dp))
                }
            }
            // The top gap shrinks from 80dp to 10dp under video, so the avatar block leaves more
            // of the remote picture visible.
            Spacer(Modifier.height(if (showVideo) 10.dp else 80.dp))
            Avatar(Call.peerName.value, 104, onDark = true)
            Spacer(Modifier.height(20.dp))
            Text(Call.peerName.value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // The else branch covers state 3, because state 0 has already returned. For example,
            // elapsed 65 gives "通话中 01:05".
            val statusText = when (st) { 1 -> "正在呼叫…"; 2 -> if (Call.isVideo.value) "邀请你视频通话" else "邀请你语音通话"; else -> "通话中 " + "%02d:%02d".format(elapsed / 60, elapsed % 60) }
            Text(statusText, color = Color(0xFF9E9E9E), fontSize = 14.sp)
            // The network warning is shown only while connected and while Call.mediaBlocked is
            // set.
            if (st == 3 && Call.mediaBlocked.value) {
                Spacer(Modifier.height(10.dp))
                Text("网络受限：声音和画面可能无法传输（多发生在不同网络环境）", color = Color(0xFFFFB74D), fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 40.dp))
            }
            Spacer(Modifier.weight(1f))
            // State 2 gets the reject and accept pair. States 1 and 3 get mute, hang-up, speaker
            // and, for video calls, flip.
            if (st == 2) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 50.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    CallCircleButton("拒绝", dangerRed, 74, "call_reject") { Call.reject(ctx) }
                    CallCircleButton("接听", weChatGreen, 74, "call_accept") { Call.accept(ctx) }
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    // The mute button counts as active while the mic is on. CallActionButton
                    // slashes the icon when a button is inactive, so a muted mic shows a
                    // struck-through glyph. The hang-up label reads "取消" while still calling.
                    CallActionButton(0, if (Call.muted.value) "麦克风已关" else "麦克风已开", !Call.muted.value, 70, onClick = { Call.toggleMute() }); CallHangupButton(if (st == 1) "取消" else "挂断", 78, "call_hangup") { Call.hangup(ctx) }
                    // Flips the local flag first and then writes it to AudioManager. An exception
                    // from the audio service is ignored.
                    CallActionButton(1, if (speaker) "扬声器已开" else "扬声器已关", speaker, 70) { speaker = !speaker; try { (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = speaker } catch (_: Exception) {} }
                    // Flip is added only for video calls, so voice calls show three buttons.
                    if (Call.isVideo.value) CallActionButton(2, "翻转", false, 70, onClick = { Call.switchCamera() })
                }
            }
            Spacer(Modifier.height(64.dp))
        }
        // The invite dialog sits outside the Column, so it appears above both the controls and the
        // video.
        if (inviteDlg.value) {
            // usePlatformDefaultWidth is false, so the dim backdrop below can fill the whole
            // screen.
            Dialog(onDismissRequest = InviteCancel(inviteBusy, inviteDlg), properties = DialogProperties(usePlatformDefaultWidth = false)) {
                Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                    Column(Modifier.width(320.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF2C2C2C)).padding(16.dp)) {
                        Text("邀请加入通话", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(6.dp)); Text("选择一位家人加入。当前 1:1 通话会转为群通话，对方需要重新接听。", color = Color(0xFFAAAAAA), fontSize = 12.sp, lineHeight = 17.sp)
                        Spacer(Modifier.height(10.dp))
                        // The list is capped at 320dp tall and scrolls beyond that.
                        Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                            // This text also appears while the fetch is still running, because the
                            // list starts empty.
                            if (inviteFriends.isEmpty()) Text("暂无其它家人", color = Color(0xFFAAAAAA), fontSize = 14.sp, modifier = Modifier.padding(vertical = 14.dp))
                            // remember(id) keeps one click handler per friend id across
                            // recompositions.
                            inviteFriends.forEach { (id, name) ->
                                Row(Modifier.fillMaxWidth().clickable(onClick = remember(id) { InviteClick(id, inviteBusy, scope, ctx, inviteDlg) }).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Avatar(name, 34, Api.fullId(id), onDark = true); Spacer(Modifier.width(10.dp)); Text(name, color = Color.White, fontSize = 15.sp)
                                }
                            }
                        }
                        // While a conversion is running, the cancel text shows progress instead of
                        // "取消".
                        Spacer(Modifier.height(6.dp)); Text(if (inviteBusy.value) "正在转为群通话…" else "取消", color = Color(0xFFAAAAAA), fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().clickable(onClick = InviteCancel(inviteBusy, inviteDlg)).padding(vertical = 8.dp))
                    }
                }
            }
        }
    }
}

/**
 * Needs the experimental opt-in for testTagsAsResourceId. It shows nothing for idle, minimized or
 * video calls.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CallOverlay(ctx: Context) {
    val st by Call.state
    if (st == 0) return
    // 已最小化时不显示全屏通话界面
    if (Call.minimized.value) return
    // 视频通话不在此弹窗中显示
    if (Call.isVideo.value) return
    // 通话弹窗：点空白和返回键都不关闭
    Dialog(onDismissRequest = { /* 不响应空白点击 */ }, properties = DialogProperties(dismissOnBackPress = false, usePlatformDefaultWidth = false)) {
        // An empty BackHandler consumes the back press inside the dialog, together with
        // dismissOnBackPress = false.
        BackHandler {}
        // testTagsAsResourceId exposes "call_screen" and the button tags as resource ids, so UI
        // automation outside Compose can find them.
        Box(Modifier.fillMaxSize().semantics { testTagsAsResourceId = true; testTag = "call_screen" }) {
            CallBody(ctx)
        }
    }
}

/**
 * Kind 0 is a microphone, 1 a speaker with sound waves, 2 a circular arrow, 3 a handset, and
 * anything else a rotated rounded bar. All coordinates are fractions of the 26dp canvas, and the
 * slash is drawn only for kinds 0 and 1.
 */
@Composable
private fun CallGlyph(kind: Int, tint: Color, slash: Boolean = false) {
    Canvas(Modifier.size(26.dp)) {
        val w = size.width; val h = size.height
        // Every line width is 7.5% of the canvas width, so on a 26dp canvas it is about 1.95dp.
        val stroke = w * 0.075f
        when (kind) {
            // The mic is a capsule body, a 180° cradle arc below it, a stem, and a base line. The
            // slash runs corner to corner at 1.3 times the stroke.
            0 -> { drawRoundRect(color = tint, topLeft = Offset(w * 0.38f, h * 0.1f), size = Size(w * 0.24f, h * 0.44f), cornerRadius = CornerRadius(w * 0.12f)); drawArc(color = tint, startAngle = 0f, sweepAngle = 180f, useCenter = false, topLeft = Offset(w * 0.26f, h * 0.3f), size = Size(w * 0.48f, h * 0.36f), style = Stroke(width = stroke)); drawLine(color = tint, start = Offset(w * 0.5f, h * 0.66f), end = Offset(w * 0.5f, h * 0.84f), strokeWidth = stroke); drawLine(color = tint, start = Offset(w * 0.32f, h * 0.84f), end = Offset(w * 0.68f, h * 0.84f), strokeWidth = stroke); if (slash) drawLine(color = tint, start = Offset(w * 0.16f, h * 0.12f), end = Offset(w * 0.84f, h * 0.88f), strokeWidth = stroke * 1.3f) }
            // A closed six-point path forms the speaker cone. Two 110° arcs centred on 0° make the
            // sound waves, and the outer arc is drawn thinner.
            1 -> { val p = Path().apply { moveTo(w * 0.18f, h * 0.38f); lineTo(w * 0.34f, h * 0.38f); lineTo(w * 0.54f, h * 0.2f); lineTo(w * 0.54f, h * 0.8f); lineTo(w * 0.34f, h * 0.62f); lineTo(w * 0.18f, h * 0.62f); close() }; drawPath(p, tint); drawArc(color = tint, startAngle = -55f, sweepAngle = 110f, useCenter = false, topLeft = Offset(w * 0.52f, h * 0.28f), size = Size(w * 0.3f, h * 0.44f), style = Stroke(width = stroke)); drawArc(color = tint, startAngle = -55f, sweepAngle = 110f, useCenter = false, topLeft = Offset(w * 0.62f, h * 0.18f), size = Size(w * 0.4f, h * 0.64f), style = Stroke(width = stroke * 0.8f)); if (slash) drawLine(color = tint, start = Offset(w * 0.14f, h * 0.12f), end = Offset(w * 0.86f, h * 0.88f), strokeWidth = stroke * 1.3f) }
            // A 230° open arc with a filled triangle at its upper-right end forms the flip arrow.
            2 -> { drawArc(color = tint, startAngle = 130f, sweepAngle = 230f, useCenter = false, topLeft = Offset(w * 0.16f, h * 0.16f), size = Size(w * 0.68f, h * 0.68f), style = Stroke(width = stroke)); val p = Path().apply { moveTo(w * 0.62f, h * 0.1f); lineTo(w * 0.92f, h * 0.2f); lineTo(w * 0.7f, h * 0.36f); close() }; drawPath(p, tint) }
            // A half-circle arc drawn with a thick round-capped stroke, rotated −135° about the
            // centre, reads as a phone handset.
            3 -> { withTransform({ rotate(-135f, center) }) { drawArc(color = tint, startAngle = 180f, sweepAngle = 180f, useCenter = false, topLeft = Offset(w * 0.14f, h * 0.26f), size = Size(w * 0.72f, h * 0.72f), style = Stroke(width = h * 0.2f, cap = StrokeCap.Round)) } }
            else -> { withTransform({ rotate(135f, center) }) { drawRoundRect(color = tint, topLeft = Offset(w * 0.2f, h * 0.4f), size = Size(w * 0.6f, h * 0.22f), cornerRadius = CornerRadius(h * 0.11f)) } }
        }
    }
}

@Composable
private fun MinimizeGlyph(tint: Color, onClick: () -> Unit) {
    // The whole 44dp canvas is the tap target.
    Canvas(Modifier.size(44.dp).clickable { onClick() }) {
        val stroke = size.width * 0.075f
        val r = CornerRadius(size.width * 0.12f)
        // 画中画风格：两个错开的描边圆角矩形，表示「缩小/放到小窗」
        drawRoundRect(color = tint, topLeft = Offset(size.width * 0.12f, size.height * 0.18f), size = Size(size.width * 0.5f, size.height * 0.5f), cornerRadius = r, style = Stroke(width = stroke))
        // This box is offset 26% to the right of and 20% below the first one, so the two outlines
        // overlap like a picture-in-picture.
        drawRoundRect(color = tint, topLeft = Offset(size.width * 0.38f, size.height * 0.38f), size = Size(size.width * 0.5f, size.height * 0.5f), cornerRadius = r, style = Stroke(width = stroke))
    }
}

/**
 * When active, the circle is white with a dark icon and no slash. When inactive, the circle is
 * dark with a white, slashed icon.
 */
@Composable
private fun CallActionButton(kind: Int, label: String, active: Boolean, size: Int, onClick: () -> Unit) {
    val circleColor = if (active) Color.White else Color(0xFF2E2E2E)
    val iconTint = if (active) Color(0xFF111111) else Color.White
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.size(size.dp).clip(CircleShape).background(circleColor).clickable { onClick() }, contentAlignment = Alignment.Center) { CallGlyph(kind, iconTint, !active) }
        Spacer(Modifier.height(10.dp))
        Text(label, color = Palette.sub, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun CallHangupButton(label: String, size: Int, tag: String = "", onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The test tag is added only when one is given, and is applied before clickable on the red
        // circle.
        Box(modifier = Modifier.size(size.dp).clip(CircleShape).background(dangerRed).then(if (tag.isBlank()) Modifier else Modifier.testTag(tag)).clickable { onClick() }, contentAlignment = Alignment.Center) { CallGlyph(3, Color.White) }
        Spacer(Modifier.height(10.dp))
        Text(label, color = Palette.sub, fontSize = 12.sp)
    }
}

/**
 * The icon kind is picked from the label text, not passed in. With the labels used here, "拒绝" maps
 * to kind 3, and "接听" matches nothing, so it falls through to kind 4.
 */
@Composable
private fun CallCircleButton(label: String, color: Color, size: Int, tag: String = "", onClick: () -> Unit) {
    val kind = when {
        label.contains("静音") -> 0
        label.contains("免提") || label.contains("听筒") -> 1
        label.contains("翻转") -> 2
        // Exact equality, unlike the contains checks above, so a longer label that includes "挂断"
        // does not get the handset.
        label == "挂断" || label == "拒绝" -> 3
        else -> 4
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The slash appears only when the label contains "取消静音". Icons are always white on the
        // given colour.
        Box(modifier = Modifier.size(size.dp).clip(CircleShape).background(color).then(if (tag.isBlank()) Modifier else Modifier.testTag(tag)).clickable { onClick() }, contentAlignment = Alignment.Center) { CallGlyph(kind, Color.White, slash = label.contains("取消静音")) }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color(0xFFEDEDED), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** 把当前 1:1 通话转为群通话并邀请 friendId；busy 防重复，成功后关闭 open。 */
fun doInvite(scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context, open: MutableState<Boolean>, friendId: String) {
    // A second tap while a conversion is running returns here without starting another.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            // Members of the current call room; the first member who is not this user is taken as
            // the peer.
            val curMembers = withContext(Dispatchers.IO) { HttpUtils.getRoomMembers(Call.roomId.value) }
            val peer = curMembers.keys.firstOrNull { it != Api.userId }
            // Returning from the launch still runs the finally block, so busy is cleared.
            if (peer == null) { Toast.makeText(ctx, "暂时识别不到当前通话对方，请稍后重试", Toast.LENGTH_SHORT).show(); return@launch }
            val wantVideo = Call.isVideo.value
            // Creates the group room, then invites the peer and, when it is a different, non-blank
            // id, the chosen friend. Any failure in these steps skips the hang-up and reaches the
            // catch.
            val gid = withContext(Dispatchers.IO) {
                val rid = HttpUtils.createRoom("群通话")
                HttpUtils.inviteUser(rid, peer)
                if (friendId.isNotBlank() && friendId != peer) HttpUtils.inviteUser(rid, friendId)
                rid
            }
            // Ends the one-to-one call before the group call is started.
            Call.hangup(ctx)
            // Hanging up takes CallBody, and this scope with it, out of composition, so the
            // start is posted to the main looper instead of awaited here.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ GroupCall.start(ctx, gid, wantVideo) }, 1200)
            // No suspension point follows the hang-up, so these lines and the finally block still
            // run and close the dialog.
            open.value = false
            Toast.makeText(ctx, "已转为群通话，对方接听后加入", Toast.LENGTH_LONG).show()
        } catch (e: Exception) { Toast.makeText(ctx, "邀请失败：${e.message ?: ""}", Toast.LENGTH_LONG).show() }
        finally { busy.value = false }
    }
}
