/*
 * Wraps a back callback so that each call forwards to it.
 */
package com.dalvanix.jialian

private class BackAction(
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onBack()
    }
}
