/*
 * Downloads the friend's cover from url into file and returns Media.downloadToFile's Boolean
 * result.
 */
package com.dalvanix.jialian

import java.io.File

internal class FriendCoverDownload(private val url: String, private val file: File) {
    suspend operator fun invoke(): Boolean {
        return Media.downloadToFile(url, file)
    }
}
