/*
 * Closes the call-type choice by setting the shared callChoice flag to false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class BubbleCallChoiceHide(
    private val callChoice: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        callChoice.value = false
    }
}
