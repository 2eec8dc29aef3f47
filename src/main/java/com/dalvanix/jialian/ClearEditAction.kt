package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ClearEditAction(
    private val editState: MutableState<String>
) : () -> Unit {
    /**
     * Leaves the typed input as it is; only the edit key is emptied.
     * Clears even while a save is running, unlike ClearEditIfIdleAction.
     */
    override fun invoke() = setEdit(editState, "")
}

internal fun setEdit(state: MutableState<String>, value: String) { state.value = value }
