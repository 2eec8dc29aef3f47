/*
 * Offers a dialog that starts a voice call directly or, for video, requests the camera permission
 * through camPerm and dials only in the result callback. pendingVideoCall carries the video
 * request across that permission round trip.
 */
package com.dalvanix.jialian

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** 聊天页的通话按钮把 pickCallType 设为 true：选语音或视频通话；视频先要相机权限，给了再拨 */
@Composable
fun CallTypePicker(roomId: String, peerDisplay: String, pickCallType: MutableState<Boolean>) {
    val ctx = LocalContext.current
    val pendingVideoCall = remember { mutableStateOf(false) }
    // Registered before the early return, so the launcher stays in composition while the dialog is
    // hidden.
    val camPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (pendingVideoCall.value && ok) Call.start(ctx, roomId, peerDisplay, isVideo = true)
        pendingVideoCall.value = false
    }
    if (!pickCallType.value) return
    // Video sits in the confirm slot, voice in the dismiss slot, and cancel in the text slot.
    AlertDialog(onDismissRequest = PickCallTypeDismiss(pickCallType), title = { Text("音视频通话") },
        text = { TextButton(ClosePickCallTypeAction(pickCallType)) { Text("取消") } },
        confirmButton = { TextButton(VideoCallStarter(ctx, roomId, peerDisplay, camPerm, pickCallType, pendingVideoCall)) { Text("视频通话") } },
        dismissButton = { TextButton(AudioCallStarter(ctx, roomId, peerDisplay, pickCallType)) { Text("语音通话") } })
}
