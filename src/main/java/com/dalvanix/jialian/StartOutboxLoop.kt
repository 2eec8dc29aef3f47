/*
 * Launches an endless coroutine in the given scope that pumps the Outbox on Dispatchers.IO when
 * the device is online and the Outbox is nonempty, until the scope is cancelled.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Every 15s, drain queued submissions while online. */
fun startOutboxLoop(scope: CoroutineScope, activity: MainActivity) {
    scope.launch {
        while (true) {
            // Waiting first means the first check runs 15s after launch.
            delay(15_000)
            try {
                if (Net.online(activity.applicationContext) && Outbox.count(activity.applicationContext) > 0) {
                    withContext(Dispatchers.IO) { Outbox.pump(activity.applicationContext) }
                }
            } catch (_: Exception) {
            }
        }
    }
}
