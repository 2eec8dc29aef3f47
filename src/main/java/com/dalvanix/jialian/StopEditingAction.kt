/*
 * Ends editing by setting the shared editing flag to false when invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private class StopEditingAction(private val editing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        editing.value = false
    }
}
