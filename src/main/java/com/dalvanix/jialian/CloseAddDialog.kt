/*
 * Click handler that hides the add UI by setting showAdd to false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class CloseAddDialog(private val showAdd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAdd.value = false
    }
}
