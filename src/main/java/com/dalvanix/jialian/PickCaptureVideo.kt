/*
 * A no-argument callback that first closes the shoot-type picker by setting its flag to false,
 * then starts video capture through captureVideo with the stored context and launcher.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Implements () -> Unit, so an instance can be passed wherever a plain lambda is expected.
 */
internal class PickCaptureVideo(
    private val pickShootTypeState: MutableState<Boolean>,
    private val ctx: Context,
    private val videoLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : () -> Unit {
    override fun invoke() {
        pickShootTypeState.value = false
        captureVideo(ctx, videoLauncher)
    }
}
