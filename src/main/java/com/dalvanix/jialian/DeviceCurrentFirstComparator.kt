/*
 * Ranks the device whose device_id equals currentId ahead of every other; all other pairs compare
 * equal.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Orders the current device before all others.
class DeviceCurrentFirstComparator(
    private val currentId: MutableState<String>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val aCurrent = a.optString("device_id") == currentId.value
        val bCurrent = b.optString("device_id") == currentId.value
        // Arguments are swapped so true sorts first: a current and b not gives
        // compareValues(false, true), a negative result, putting a first.
        return compareValues(bCurrent, aCurrent)
    }
}
