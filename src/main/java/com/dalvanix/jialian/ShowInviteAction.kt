package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ShowInviteAction(private val showInvite: MutableState<Boolean>) :
	Function0<Unit> {
    /**
     * Sets showInvite to true, so its Compose readers recompose.
     */
    override fun invoke() {
        showInvite.value = true
    }
}
