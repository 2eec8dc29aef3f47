/*
 * Stateless click handler that only forwards to GroupCall.toggleMute.
 */
package com.dalvanix.jialian

object GroupActiveMuteClick : () -> Unit {
    override fun invoke() {
        GroupCall.toggleMute()
    }
}
