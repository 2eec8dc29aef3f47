/*
 * Launches the system camera to record a video through the given launcher, and shows an error
 * toast only when no app handles the capture intent.
 */
package com.dalvanix.jialian

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/** 系统相机录像；结果的 data 是视频地址 */
fun captureVideo(ctx: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    try { launcher.launch(Intent(MediaStore.ACTION_VIDEO_CAPTURE)) } catch (_: ActivityNotFoundException) { RainToast.error(ctx, "没有可用的相机") }
}
