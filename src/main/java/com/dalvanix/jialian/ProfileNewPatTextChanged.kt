/*
 * Accepts a new pat text only when it is at most 20 UTF-16 characters; longer input leaves
 * patInput unchanged.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewPatTextChanged(private val patInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        if (text.length <= 20) patInput.value = text
    }
}
