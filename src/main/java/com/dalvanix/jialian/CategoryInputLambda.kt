/*
 * Stores typed category text in the shared state, keeping only its first 20 characters.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class CategoryInputLambda(private val editCategory: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { editCategory.value = it.take(20) }
}
