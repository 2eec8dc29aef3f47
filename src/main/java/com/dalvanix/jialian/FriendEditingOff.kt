/*
 * Callable object that ends remark editing by setting the shared editing flag to false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class FriendEditingOff(private val editingState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        editingState.value = false
    }
}
