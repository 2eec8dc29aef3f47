package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** Writes the live search-box text into `searchText`.
 *  Pure `searchText.value = it`. */
private class SearchQueryChanged(
    private val searchText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Every keystroke is stored unfiltered, including empty text when the box is cleared.
        searchText.value = it
    }
}
