package com.dalvanix.jialian

import org.json.JSONObject

// Breaks ties of the given comparator by most recent "last_seen_ts" first.
class DeviceLastSeenComparator(
    private val comparator: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(o: JSONObject, o1: JSONObject): Int {
        val base = comparator.compare(o, o1)
        return if (base == 0) {
            // The arguments are swapped to put the newest first. A missing timestamp reads as 0
            // through optLong, so it sorts last.
            compareValues(o1.optLong("last_seen_ts"), o.optLong("last_seen_ts"))
        } else {
            base
        }
    }
}
