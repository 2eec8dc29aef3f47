/*
 * Looks up a WorkManager job's info by id, blocking on the returned future until the result
 * arrives.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.UUID

/** Blocking WorkManager.getWorkInfoById lookup; null if it fails. */
internal suspend fun workInfoById(ctx: Context, id: UUID): WorkInfo? =
    try {
        WorkManager.getInstance(ctx).getWorkInfoById(id).get()
    } catch (e: Exception) {
        // Any failure, including an interrupted or failed future, yields null.
        null
    }
