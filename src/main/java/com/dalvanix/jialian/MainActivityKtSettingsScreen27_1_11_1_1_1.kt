package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class MainActivityKtSettingsScreen27_1_11_1_1_1(private val `$soundPick` : MutableState<String>) :
	Function0<Unit> {
    /**
     * Stores the fixed key "notify" in `$soundPick`. Readers match this literal.
     */
    override fun invoke() {
        `$soundPick`.value = "notify"
    }
}
