/*
 * A no-argument callback that closes the shoot-type picker, then calls takePhoto with the stored
 * context, camera launcher and camera Uri state holder.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Implements () -> Unit, so an instance can stand in for a plain lambda.
 */
internal class PickTakePhoto(
    private val pickShootTypeState: MutableState<Boolean>,
    private val ctx: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val camUriState: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        pickShootTypeState.value = false
        takePhoto(ctx, cameraLauncher, camUriState)
    }
}
