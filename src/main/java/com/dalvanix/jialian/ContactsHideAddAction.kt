/*
 * Closes the add dialog by setting the shared visibility flag to false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ContactsHideAddAction(
    private val showAdd: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAdd.value = false
    }
}
