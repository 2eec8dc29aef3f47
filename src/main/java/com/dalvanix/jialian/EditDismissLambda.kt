/*
 * Dismiss handler that ends editing by setting the edited item state to null.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class EditDismissLambda(private val editing: MutableState<FavItem?>) : () -> Unit {
    override fun invoke() { editing.value = null }
}
