/*
 * Invokes the supplied close callback and does nothing else.
 */
package com.dalvanix.jialian

fun closeMoment(onClose: () -> Unit) {
    onClose()
}
