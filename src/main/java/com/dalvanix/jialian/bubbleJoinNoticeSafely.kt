/*
 * Sends the 接龙 join notice on the IO dispatcher and silently drops any Exception it throws.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bubbleJoinNoticeSafely(roomId: String) {
    try {
        withContext(Dispatchers.IO) {
            bubbleJoinNotice(roomId)
        }
    } catch (e: Exception) {
    }
}
