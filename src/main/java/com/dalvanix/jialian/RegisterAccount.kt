/*
 * Builds the registration request from the current values of the form's Compose state holders,
 * posts it to /register through Api.call and returns the parsed JSON reply.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Each state is read once when the body is built, and gender is always sent as an empty string.
 */
suspend fun registerAccount(
    phone: MutableState<String>,
    password: MutableState<String>,
    nickname: MutableState<String>,
    qIndex: MutableIntState,
    qAnswer: MutableState<String>,
    invite: MutableState<String>,
): JSONObject = Api.call(
    "POST",
    "/register",
    JSONObject()
        .put("phone", phone.value)
        .put("password", password.value)
        .put("nickname", nickname.value)
        .put("gender", "")
        .put("qIndex", qIndex.intValue)
        .put("qAnswer", qAnswer.value)
        .put("invite", invite.value)
        .toString(),
)
