/*
 * Orders chat messages by ascending ts; casting any non-ChatMsg argument throws.
 */
package com.dalvanix.jialian

import kotlin.comparisons.compareValues

class TimestampComparator<T>
        : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as ChatMsg).ts, (b as ChatMsg).ts)
}
