/*
 * When invoked, saves the current bitmap with saveToGallery and shows a success or failure toast.
 * It does nothing while no bitmap is loaded.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.State

class MomentViewerSaveAction(
    private val ctx: Context,
    private val bmp: State<Bitmap?>
) : () -> Unit {
    override fun invoke(){
        val b = bmp.value ?: return
        val ok = saveToGallery(ctx, b)
        Toast.makeText(ctx, if (ok) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    }
}
