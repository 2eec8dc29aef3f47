/*
 * Shared callback that ignores its string argument, for places that need a (String) -> Unit.
 */
package com.dalvanix.jialian

internal object ShortVideoNotificationsNoOp : (String) -> Unit {
    override fun invoke(it: String) {}
}
