/*
 * Maps a display name to its initial via PyInitial.of; null is possible.
 */
package com.dalvanix.jialian

internal object ContactsInitialOf : (String) -> Char? {
    override fun invoke(displayName: String): Char? = PyInitial.of(displayName)
}
