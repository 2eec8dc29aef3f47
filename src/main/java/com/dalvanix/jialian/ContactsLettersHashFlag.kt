/*
 * Sort key that is true only for '#', so ascending order puts '#' last.
 */
package com.dalvanix.jialian

internal object ContactsLettersHashFlag : (Char) -> Comparable<*> {
    override fun invoke(ch: Char): Comparable<*> = ch == '#'
}
