/*
 * Keeps only letters, digits, underscores and dots, lowercased, and stores at most the first 15.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ContactsAddIdFilter(
    private val addId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        val s = text.filter { it.isLetterOrDigit() || it == '_' || it == '.' }.lowercase()
        addId.value = s.take(15)
    }
}
