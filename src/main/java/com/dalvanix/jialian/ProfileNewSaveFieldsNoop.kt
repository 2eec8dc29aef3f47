/*
 * A () -> Unit callback that does nothing when invoked, for places that need one with no effect.
 */
package com.dalvanix.jialian

object ProfileNewSaveFieldsNoop : () -> Unit { override fun invoke() = Unit }
