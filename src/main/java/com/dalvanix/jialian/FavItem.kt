/*
 * Value record for a favourited message; category and tags default to empty.
 */
package com.dalvanix.jialian

data class FavItem(
    val sender: String,
    val text: String,
    val url: String,
    val ts: Long,
    val category: String = "",
    val tags: String = ""
)
