package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/**
 * Click handler that hides the member info and sets memberId as the kick target.
 */
internal class KickTargetSelector(
    private val memberId: String,
    private val memberInfo: MutableState<String?>,
    private val kickTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() { memberInfo.value = null; kickTarget.value = memberId }
}
