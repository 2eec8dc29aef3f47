package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class MainActivityKtSettingsScreen27_1_18_1_1(private val `$showLegal` : MutableState<Boolean>) :
	Function0<Unit> {
    /**
     * Sets `$showLegal` to true, so its Compose readers recompose.
     */
    override fun invoke() {
        `$showLegal`.value = true
    }
}
