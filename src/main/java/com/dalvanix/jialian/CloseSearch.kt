package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** Leaves search mode. Pure `showSearch.value = false`. */
private class CloseSearch(
    private val showSearch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only the visibility flag changes; any query text is kept as is.
        showSearch.value = false
    }
}
