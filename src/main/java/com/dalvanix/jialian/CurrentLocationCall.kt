/*
 * Packages the current-location lookup, delegated to Loc.current with the stored context, as a
 * suspending function value that may yield null.
 */
package com.dalvanix.jialian

import android.content.Context
import android.location.Location
import kotlinx.coroutines.CoroutineScope

class CurrentLocationCall(
    private val ctx: Context,
) : suspend (CoroutineScope) -> Location? {
    override suspend fun invoke(scope: CoroutineScope): Location? {
        return Loc.current(ctx)
    }
}
