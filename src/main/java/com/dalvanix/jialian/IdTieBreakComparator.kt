package com.dalvanix.jialian

import kotlin.comparisons.compareValues

class IdTieBreakComparator<T>(private val parent: Comparator<Any>) : Comparator<Any> {
    override fun compare(o: Any, o1: Any): Int {
        val r = parent.compare(o, o1)
        // Id is compared only when the parent comparator returns zero.
        return if (r != 0) r else compareValues((o as ChatMsg).id, (o1 as ChatMsg).id)
    }
}
