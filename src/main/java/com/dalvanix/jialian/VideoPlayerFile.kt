/*
 * Returns a cached video file named from the mxc hash, downloading it when it is absent or under
 * 1000 bytes.
 */
package com.dalvanix.jialian

import android.content.Context
import java.io.File

internal suspend fun videoPlayerFile(ctx: Context, mxc: String): File {
    val out = File(ctx.cacheDir, "updates/v_${mxc.hashCode().let { if (it < 0) -it else it }}.mp4")
    if (!out.exists() || out.length() < 1000) Media.downloadToFile(mxc, out)
    return out
}
