/*
 * Input filter applied to each edit of the ID field before it is stored in addId.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class FilterAddIdInput(private val addId: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        // Only letters, digits, '_' and '.' survive, lowercased and capped at 15, so "Bob-Lee.99!"
        // becomes "boblee.99".
        val clean = text.filter { ch -> ch.isLetterOrDigit() || ch == '_' || ch == '.' }.lowercase()
        addId.value = clean.take(15)
    }
}
