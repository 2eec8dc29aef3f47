/*
 * Distinct class that holds onClose and calls it once per invocation.
 */
package com.dalvanix.jialian

private class OnCloseSecondaryAction(private val onClose: () -> Unit) : (() -> Unit)
{
    override fun invoke() =onClose()
}
