/*
 * Receives download percentages, always stores the latest one in the progress state, and refreshes
 * the speed text only when progress rises from a non-negative value. The speed treats info.size as
 * bytes. For example, a size of 10,485,760 at 50% after 2,000 ms gives 2,560 KB/s, which is shown
 * as "2.5 MB/s". The elapsed time is at least 1 ms, so it never divides by zero.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class UpdateProgressListener(
    private val info: UpdateInfo,
    private val progress: MutableIntState,
    private val startTs: MutableLongState,
    private val speedText: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        val old = progress.intValue
        progress.intValue = percent
        if (percent > old && old >= 0) {
            // Average speed since the download started, from the share of the total size done so far
            val elapsedMs = (System.currentTimeMillis() - startTs.longValue).coerceAtLeast(1)
            val kb = info.size * percent / 100.0 / (elapsedMs / 1000.0) / 1024.0
            speedText.value = if (kb >= 1024) String.format("%.1f MB/s", kb / 1024.0) else String.format("%.0f KB/s", kb)
        }
    }
}
