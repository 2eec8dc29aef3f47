package com.dalvanix.jialian

/**
 * Callback that ignores both strings, so calling it has no effect.
 */
internal object IgnoreTwoStrings : Function2<String, String, Unit> {
    override fun invoke(first: String, second: String) {
    }
}
