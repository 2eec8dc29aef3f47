package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ClearEditAction(
    private val editState: MutableState<String>
) : () -> Unit {
    /**
     * Leaves the typed input as it is; only the edit key is emptied.
     */
    override fun invoke() = setEdit(editState, "")
}
