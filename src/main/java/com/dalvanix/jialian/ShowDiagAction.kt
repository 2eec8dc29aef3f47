package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ShowDiagAction(private val showDiag: MutableState<Boolean>) :
	Function0<Unit> {
    /**
     * Sets showDiag to true, so its Compose readers recompose.
     */
    override fun invoke() {
        showDiag.value = true
    }
}
