/*
 * Reads the three states' current values at call time into a JSON body. It sends that body to
 * Api.social under the security-set path and returns its JSON result.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SecuritySetRequest(
    private val password: MutableState<String>,
    private val question: MutableState<String>,
    private val answer: MutableState<String>,
) {
    suspend fun run(): JSONObject {
        val body = JSONObject()
            .put("password", password.value)
            .put("question", question.value)
            .put("answer", answer.value)
        return Api.social("/security/set", body)
    }
}
