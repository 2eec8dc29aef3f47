/*
 * Orders chat messages by the parent comparator and uses ids only to break its ties.
 */
package com.dalvanix.jialian

import kotlin.comparisons.compareValues

class IdTieBreakComparator<T>(private val parent: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val r = parent.compare(a, b)
        // Example: parent returns 0 for equal timestamps, so the smaller id sorts first.
        return if (r != 0) r else compareValues((a as ChatMsg).id, (b as ChatMsg).id)
    }
}
