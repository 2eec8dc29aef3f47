/*
 * Runs Updates.download into the given apk file. Progress goes to an UpdateProgressListener built
 * over the shared progress, start-time and speed states, and run returns download's boolean.
 * startTs should hold the start time before run, because speed is measured from it.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File

internal class UpdateDownloadJob(
    private val apk: File,
    private val info: UpdateInfo,
    private val progress: MutableIntState,
    private val startTs: MutableLongState,
    private val speedText: MutableState<String>,
) {
    suspend fun run(): Boolean = Updates.download(apk, UpdateProgressListener(info, progress, startTs, speedText))
}
