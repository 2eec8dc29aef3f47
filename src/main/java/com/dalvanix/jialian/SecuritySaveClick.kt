/*
 * Each invocation launches a new coroutine in the given scope that runs a fresh SecuritySaveAction
 * over the same states. It returns at once, and the save lasts only as long as the scope does.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SecuritySaveClick(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val password: MutableState<String>,
    private val question: MutableState<String>,
    private val answer: MutableState<String>,
    private val dialog: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { SecuritySaveAction(ctx, password, question, answer, dialog).run() }
    }
}
