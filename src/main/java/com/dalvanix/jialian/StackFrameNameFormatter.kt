/*
 * Maps a stack trace element to just its method name.
 */
package com.dalvanix.jialian

internal object StackFrameNameFormatter : (StackTraceElement) -> CharSequence {
    override fun invoke(element: StackTraceElement): CharSequence = element.methodName
}
