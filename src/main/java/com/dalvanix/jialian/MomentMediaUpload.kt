/*
 * Uploads images one after another as JPEG, joining the results with '|'; an empty list yields an
 * empty string.
 */
package com.dalvanix.jialian

suspend fun uploadMomentMedia(bytesList: List<ByteArray>): String =
    bytesList.map { Api.uploadMedia(it, "image/jpeg") }.joinToString("|")
