package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ShowLegalAction(private val showLegal: MutableState<Boolean>) :
	Function0<Unit> {
    /**
     * Sets showLegal to true, so its Compose readers recompose.
     */
    override fun invoke() {
        showLegal.value = true
    }
}
