/*
 * Zeroes the shared pull distance on each offset callback and ignores the offset value itself.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** 收到偏移回调时清零下拉距离：(offset: Offset) -> Unit */
internal class ResetPullOnDrag(
    private val pullY: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        pullY.value = 0f
    }
}
