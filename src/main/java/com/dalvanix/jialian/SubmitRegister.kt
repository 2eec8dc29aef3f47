/*
 * Runs registration on the IO dispatcher and writes the result into Compose state: the new id on
 * success, otherwise an error message, then clears busy.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitRegister(
    phone: MutableState<String>,
    password: MutableState<String>,
    nickname: MutableState<String>,
    qIndex: MutableIntState,
    qAnswer: MutableState<String>,
    invite: MutableState<String>,
    error: MutableState<String>,
    newId: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val res = withContext(Dispatchers.IO) {
            registerAccount(phone, password, nickname, qIndex, qAnswer, invite)
        }
        // A reply without a non-blank id counts as a failure and shows its error field, or a
        // default message if that field is absent.
        val id = res.optString("id", "")
        if (id.isBlank()) {
            error.value = res.optString("error", "注册失败")
        } else {
            newId.value = id
        }
    } catch (e: Exception) {
        error.value = "注册失败：" + (e.message ?: "")
    } finally {
        // This runs on every path, so the form is never left busy.
        busy.value = false
    }
}
