/*
 * Collects interaction events and, on each press release, asks the input method manager to show
 * the soft keyboard for the root view, swallowing any exception that request throws.
 */
package com.dalvanix.jialian

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction

import kotlinx.coroutines.flow.FlowCollector

class PressReleaseKeyboardCollector(
    private val context: Context,
    private val rootView: View
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) {
            try {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the
                // system may decline it.
                imm.showSoftInput(rootView, InputMethodManager.SHOW_IMPLICIT)
            } catch (_: Exception) {}
        }
    }
}
