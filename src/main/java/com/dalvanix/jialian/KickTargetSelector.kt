package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/**
 * Click handler that hides the member info and sets mi as the kick target.
 */
internal class KickTargetSelector(
    private val mi: String,
    private val memberInfo: MutableState<String?>,
    private val kickTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() { memberInfo.value = null; kickTarget.value = mi }
}
