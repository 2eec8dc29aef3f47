package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class PickRingSoundAction(private val soundPick: MutableState<String>) :
	Function0<Unit> {
    /**
     * Stores the fixed key "ring" in soundPick. Readers match this literal.
     */
    override fun invoke() {
        soundPick.value = "ring"
    }
}
