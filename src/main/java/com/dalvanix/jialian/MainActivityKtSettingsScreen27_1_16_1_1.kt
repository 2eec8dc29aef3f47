package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class MainActivityKtSettingsScreen27_1_16_1_1(private val `$showDiag` : MutableState<Boolean>) :
	Function0<Unit> {
    /**
     * Sets `$showDiag` to true, so its Compose readers recompose.
     */
    override fun invoke() {
        `$showDiag`.value = true
    }
}
