/*
 * Function object that builds a fresh EglBase on each invocation.
 */
package com.dalvanix.jialian

import org.webrtc.EglBase

internal object EglFactory : () -> EglBase {
    override fun invoke(): EglBase = EglBase.create()
}
