/*
 * Suspends and delegates to Loc.lastKnown, returning its nullable Location result.
 */
package com.dalvanix.jialian

import android.content.Context
import android.location.Location

suspend fun lastKnownLocation(ctx: Context): Location? = Loc.lastKnown(ctx)
