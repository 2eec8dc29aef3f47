/*
 * Captures the bitmap, view size, base scale and the live zoom and offset states, and on invoke
 * passes them with onDone to avatarCropConfirm. Because userScale and offset are state holders,
 * the confirm call sees their values at that moment.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class AvatarCropConfirmAction(
    private val bitmap: Bitmap,
    private val viewPx: Float,
    private val base: Float,
    private val onDone: (ByteArray) -> Unit,
    private val userScale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        avatarCropConfirm(bitmap, viewPx, base, onDone, userScale, offset)
    }
}
