package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** Copy a picked Uri to a local File; returns the bytes copied, or null if the Uri can't be opened. */
internal suspend fun copyUriToFile(ctx: Context, uri: Uri, dest: File): Long? {
    // A null stream gives null, but other open failures still throw.
    val input = ctx.contentResolver.openInputStream(uri) ?: return null
    // Both streams close even if the copy fails.
    return input.use { inp -> FileOutputStream(dest).use { out -> inp.copyTo(out) } }
}
