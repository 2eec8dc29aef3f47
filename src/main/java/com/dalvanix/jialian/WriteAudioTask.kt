/*
 * Writes the bytes to the file, replacing any content it already had.
 */
package com.dalvanix.jialian

import java.io.File

class WriteAudioTask(
    private val tmp: File,
    private val bytes: ByteArray
) {
    fun run() {
        tmp.writeBytes(bytes)
    }
}

fun writeAudioFile(tmp: File, bytes: ByteArray) = WriteAudioTask(tmp, bytes).run()
