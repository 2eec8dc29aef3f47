/*
 * Remembers recently seen event ids in an insertion-ordered set shared by all callers. mark and
 * clear are both synchronized on the object.
 */
package com.dalvanix.jialian

/**
 * Dedupes call events by event id so the same call event isn't processed twice.
 * Blank ids are never deduped.
 */
object CallDedupe {
    private val seen = LinkedHashSet<String>()

    /**
     * Mark [id] as processed. Returns true if we should process it now (not seen before),
     * false if it's a duplicate. Blank ids are never deduped (returns true).
     * Bounded set (≤ 400, evict oldest) so it can't grow forever.
     */
    fun mark(id: String): Boolean {
        synchronized(this) {
            if (id.isBlank()) return true
            if (seen.contains(id)) return false
            seen.add(id)
            // Adding the 401st id evicts the oldest one inserted, which LinkedHashSet iterates
            // first. A duplicate returns before add, so its position is never refreshed.
            while (seen.size > 400) {
                val it = seen.iterator()
                if (it.hasNext()) { it.next(); it.remove() }
            }
            return true
        }
    }

    /** Forget all marked ids. */
    @Synchronized
    fun clear() { seen.clear() }
}
