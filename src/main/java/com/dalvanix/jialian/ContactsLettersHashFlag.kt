package com.dalvanix.jialian

/**
 * As a sort key, false orders before true, so '#' sorts last.
 */
private object ContactsLettersHashFlag : (Char) -> Comparable<*> {
    override fun invoke(ch: Char): Comparable<*> = ch == '#'
}
