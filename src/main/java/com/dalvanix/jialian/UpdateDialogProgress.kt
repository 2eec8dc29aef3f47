/*
 * Converts the shared percent to a fraction, so 45 becomes 0.45.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState

internal class UpdateDialogProgress(private val progress: MutableIntState) : () -> Float {
    override fun invoke(): Float = progress.intValue / 100f
}
