/*
 * Maps a comment to its id, returned as Any.
 */
package com.dalvanix.jialian

val commentIdSelector: (ShortVideoComment) -> Any = { it.id }
