package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class HideDiagAction(private val showDiag: MutableState<Boolean>) : Function0<Unit> {
    /**
     * Sets showDiag to false, so its Compose readers recompose.
     */
    override fun invoke() {
        showDiag.value = false
    }
}
