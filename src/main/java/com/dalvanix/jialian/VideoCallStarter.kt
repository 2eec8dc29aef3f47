package com.dalvanix.jialian

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/** Closes the call-type chooser, then checks the runtime CAMERA
 *  grant: if already granted, starts the video call immediately via
 *  `Call.start`; otherwise remembers the request in
 *  `pendingVideoCall` and launches the permission request. */
internal class VideoCallStarter(
    private val ctx: Context,
    private val roomId: String,
    private val peerDisplay: String,
    private val camPerm: ManagedActivityResultLauncher<String, Boolean>,
    private val pickCallType: MutableState<Boolean>,
    private val pendingVideoCall: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The chooser closes in both branches, whether or not the camera is granted.
        pickCallType.value = false
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Already granted: start at once and leave pendingVideoCall untouched.
            Call.start(ctx, roomId, peerDisplay, isVideo = true)
        } else {
            // Set before launch, so the flag is already true whenever the permission result comes
            // back.
            pendingVideoCall.value = true
            camPerm.launch(Manifest.permission.CAMERA)
        }
    }
}
