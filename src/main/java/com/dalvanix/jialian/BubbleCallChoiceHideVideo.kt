/*
 * Private click handler that sets callChoice to false, hiding the call-type choice.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private class BubbleCallChoiceHideVideo(
    private val callChoice: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        callChoice.value = false
    }
}
