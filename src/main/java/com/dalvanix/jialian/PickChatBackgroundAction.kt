/*
 * Click handler that opens an image picker through bgPicker. It prefers the app that resolves
 * ACTION_PICK on the external images collection, and falls back to a GET_CONTENT picker for any
 * image type.
 */
package com.dalvanix.jialian

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/** 选择聊天背景图片 */
class PickChatBackgroundAction(private val scope: androidx.compose.foundation.layout.ColumnScope, private val ctx: android.content.Context, private val bgPicker: ManagedActivityResultLauncher<Intent, ActivityResult>) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        // An exception during resolution counts the same as no match, so it also
                        // leads to the file picker.
                        val pkg = try { ctx.packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName } catch (_: Exception) { null }
                        if (pkg != null) {
                            // Setting the package makes the launch go straight to the resolved
                            // app.
                            intent.setPackage(pkg); bgPicker.launch(intent)
                        } else {
                            // 没有图库应用，改用文件选择器
                            val filePicker = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
                            bgPicker.launch(filePicker)
                        }
                    }
}
