/*
 * Keeps an edit only if it is 20 UTF-16 chars or fewer; a longer edit is ignored, not truncated.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewNameChange(
    private val nameInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 20) nameInput.value = value
    }
}
