package com.dalvanix.jialian

import android.app.Service
import android.content.Intent
import android.os.IBinder

// Stands in for SyncService.kt (still in pending-files.txt) until issue 02 brings it in.
class SyncService : Service() {
    override fun onBind(intent: Intent?): IBinder? = TODO("02")
}
