/*
 * Sorts RoomItem values by ts descending: larger ts values come first.
 */
package com.dalvanix.jialian

internal class ByTsDescending : java.util.Comparator<RoomItem> {
    override fun compare(a: RoomItem, b: RoomItem): Int {
        return compareValues(b.ts, a.ts)
    }

}
