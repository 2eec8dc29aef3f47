package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ShowFeedbackAction(private val showFeedback: MutableState<Boolean>) :
	Function0<Unit> {
    /**
     * Sets showFeedback to true, so its Compose readers recompose.
     */
    override fun invoke() {
        showFeedback.value = true
    }
}
