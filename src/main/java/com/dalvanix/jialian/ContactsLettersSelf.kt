/*
 * Sort key that returns the character itself, so ordering follows Char codes.
 */
package com.dalvanix.jialian

internal object ContactsLettersSelf : (Char) -> Comparable<*> {
    override fun invoke(ch: Char): Comparable<*> = ch
}
