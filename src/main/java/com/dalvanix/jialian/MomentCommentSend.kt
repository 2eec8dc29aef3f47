/*
 * Posts the comment on the IO dispatcher and increments tick only on success; any exception is
 * caught and ignored.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendMomentComment(moment: MomentItem, text: String, tick: MutableIntState) {
    try {
        withContext(Dispatchers.IO) { postMomentComment(moment, text) }
        tick.intValue = tick.intValue + 1
    } catch (_: Exception) {
    }
}
