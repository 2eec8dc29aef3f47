/*
 * Sends the password and security question update on the IO dispatcher, then returns to the
 * caller's dispatcher. On success it shows a success toast and clears the dialog state. Any
 * exception shows a long toast with the exception's message, or a fallback text, and leaves the
 * dialog state as it was.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SecuritySaveAction(
    private val ctx: Context,
    private val password: MutableState<String>,
    private val question: MutableState<String>,
    private val answer: MutableState<String>,
    private val dialog: MutableState<String>,
) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) { SecuritySetRequest(password, question, answer).run() }
            RainToast.success(ctx, "密保问题已更新")
            dialog.value = ""
        } catch (e: Exception) { Toast.makeText(ctx, e.message ?: "修改失败", Toast.LENGTH_LONG).show() }
    }
}
