/*
 * Stores typed tag text in the shared state; longer input is cut to 60 characters, not rejected.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class TagsInputLambda(private val editTags: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { editTags.value = it.take(60) }
}
