package com.dalvanix.jialian

import kotlin.comparisons.compareValues

class TimestampComparator<T>
        : Comparator<Any> {
    /**
     * Both arguments must be ChatMsg, or the cast throws ClassCastException.
     */
    override fun compare(o: Any, o1: Any): Int = compareValues((o as ChatMsg).ts, (o1 as ChatMsg).ts)
}
