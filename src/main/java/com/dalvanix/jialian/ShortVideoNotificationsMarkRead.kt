/*
 * Suspending call that marks notifications read through ShortVideoApi.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope

internal class ShortVideoNotificationsMarkRead {
    suspend operator fun invoke(scope: CoroutineScope) {
        ShortVideoApi.markNotificationsRead()
    }
}
