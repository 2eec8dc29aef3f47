/*
 * Sets the shared pull distance back to zero each time it is called.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 清零下拉距离：() -> Unit */
internal class ResetPull(
    private val pullY: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        pullY.value = 0f
    }
}
