/*
 * Stores each edit of the kick-dialog password and clears any shown error, so stale messages
 * vanish while typing.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class KickPasswordChangeHandler(
    private val kickPwd: MutableState<String>,
    private val kickErr: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        kickPwd.value = it
        kickErr.value = ""
    }
}
