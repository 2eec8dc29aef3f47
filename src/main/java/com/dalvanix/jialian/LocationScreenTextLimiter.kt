/*
 * A (String) -> Unit change handler that writes each accepted edit into the shared text state; a
 * rejected edit leaves the previous text in place.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class LocationScreenTextLimiter(
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Input longer than 60 characters is ignored
        if (value.length <= 60) {
            text.value = value
        }
    }
}
