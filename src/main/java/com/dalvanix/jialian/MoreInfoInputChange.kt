/*
 * Accepts text up to 30 characters; a longer change is dropped whole and the previous value stays.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class MoreInfoInputChange(
    private val input: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 30) input.value = it
    }
}
