package com.dalvanix.jialian

import android.content.Context

// Stands in for Outbox.kt (still in pending-files.txt, needs Media and the send API) until issue 03
// brings it in: nothing can be queued yet, so a pump has nothing to send.
object Outbox {
    suspend fun pump(c: Context) {}
}
