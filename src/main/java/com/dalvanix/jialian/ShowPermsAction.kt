package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ShowPermsAction(private val showPerms: MutableState<Boolean>) :
	Function0<Unit> {
    /**
     * Sets showPerms to true, so its Compose readers recompose.
     */
    override fun invoke() {
        showPerms.value = true
    }
}
