/*
 * Immutable record of one track: id, title, artist, duration and content Uri.
 */
package com.dalvanix.jialian

import android.net.Uri

data class Track(val id: Long, val title: String, val artist: String, val duration: Long, val uri: Uri)
