package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class MainActivityKtSettingsScreen27_1_10_1_1(private val `$showInvite` : MutableState<Boolean>) :
	Function0<Unit> {
    /**
     * Sets `$showInvite` to true, so its Compose readers recompose.
     */
    override fun invoke() {
        `$showInvite`.value = true
    }
}
