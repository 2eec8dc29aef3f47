/*
 * Returns the string pairs that Gallery.buckets gives, without changing them.
 */
package com.dalvanix.jialian

import android.content.Context
import kotlin.Pair

private fun loadBuckets(ctx: Context): List<Pair<String, String>> = Gallery.buckets(ctx)
