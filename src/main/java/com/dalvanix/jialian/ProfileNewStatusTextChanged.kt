/*
 * Accepts status text of up to 30 UTF-16 characters; any longer edit is dropped and statusText
 * keeps its previous value.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewStatusTextChanged(private val statusText: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        if (text.length <= 30) statusText.value = text
    }
}
