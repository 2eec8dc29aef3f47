/*
 * Update metadata; size and sha256 default to 0L and an empty string.
 */
package com.dalvanix.jialian

data class UpdateInfo(
    val code: Int, val name: String, val apkPath: String, val notes: String,
    val size: Long = 0L, val sha256: String = "",
)
