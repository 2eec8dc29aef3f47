/*
 * Calls the optional profile callback, or does nothing when it is null.
 */
package com.dalvanix.jialian

internal class OpenProfileAction(private val onOpenProfile: Function0<Unit>?) :
	Function0<Unit> {
    override fun invoke() {
        onOpenProfile?.invoke()
    }
}
