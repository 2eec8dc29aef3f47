/*
 * Starts the system camera so it writes a photo into a new cache file, whose FileProvider URI is
 * stored in camUri.
 */
package com.dalvanix.jialian

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

/** 系统相机拍照：照片写进缓存文件（FileProvider 地址记在 camUri），结果由 launcher 回调 */
fun takePhoto(ctx: Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>, camUri: MutableState<Uri?>) {
    // The millisecond timestamp gives each shot its own file name.
    val f = File(ctx.cacheDir, "updates/cam_${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
    camUri.value = FileProvider.getUriForFile(ctx, "com.dalvanix.jialian.fileprovider", f)
    // camUri is set before launch so the result callback can find the photo. If no camera app
    // exists, only an error toast follows.
    try { launcher.launch(camUri.value!!) } catch (_: ActivityNotFoundException) { RainToast.error(ctx, "没有可用的相机") }
}
