package com.dalvanix.jialian

/** Drain queued (offline) submissions in the background. */
internal suspend fun pumpOutboxFromActivity(activity: MainActivity) {
    // Passes applicationContext, so the pump never holds the activity itself.
    Outbox.pump(activity.applicationContext)
}
