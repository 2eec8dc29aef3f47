package com.dalvanix.jialian

/**
 * Callback that ignores both strings, so calling it has no effect.
 */
internal object MainActivityKtSettingsScreen17 : Function2<String, String, Unit> {
    override fun invoke(p1: String, p2: String) {
    }
}
