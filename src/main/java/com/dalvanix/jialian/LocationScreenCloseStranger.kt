/*
 * A no-argument callback that dismisses the stranger detail by setting strangerDetail to null.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LocationScreenCloseStranger(
    private val strangerDetail: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        strangerDetail.value = null
    }
}
