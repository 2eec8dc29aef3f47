/*
 * Clears the hello target state by setting it to null.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun cancelHello(helloTarget: MutableState<JSONObject?>) {
    helloTarget.value = null
}
