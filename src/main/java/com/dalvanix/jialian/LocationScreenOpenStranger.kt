/*
 * Switches from a stranger's detail to the hello flow: the stranger becomes helloTarget, then the
 * detail is closed.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LocationScreenOpenStranger(
    private val stranger: JSONObject,
    private val helloTarget: MutableState<JSONObject?>,
    private val strangerDetail: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        helloTarget.value = stranger
        strangerDetail.value = null
    }
}
