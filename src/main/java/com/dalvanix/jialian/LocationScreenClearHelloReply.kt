/*
 * A no-argument callback that closes the hello reply by setting helloReplyTo to null.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LocationScreenClearHelloReply(
    private val helloReplyTo: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        helloReplyTo.value = null
    }
}
