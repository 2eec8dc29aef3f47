/*
 * Writes the given bytes to the file, replacing any existing contents.
 */
package com.dalvanix.jialian

import java.io.File

internal fun writeCoverFile(file: File, bytes: ByteArray) { file.writeBytes(bytes) }
