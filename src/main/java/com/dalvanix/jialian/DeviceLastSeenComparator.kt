package com.dalvanix.jialian

import org.json.JSONObject

// Breaks ties of the given comparator by most recent "last_seen_ts" first.
class DeviceLastSeenComparator(
    private val comparator: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val base = comparator.compare(a, b)
        return if (base == 0) {
            // The arguments are swapped to put the newest first. A missing timestamp reads as 0
            // through optLong, so it sorts last.
            compareValues(b.optLong("last_seen_ts"), a.optLong("last_seen_ts"))
        } else {
            base
        }
    }
}
