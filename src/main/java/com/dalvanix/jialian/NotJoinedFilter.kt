/*
 * Keeps only rooms whose id is absent from joinedSet.
 */
package com.dalvanix.jialian

import java.util.HashSet

private class NotJoinedFilter(val joinedSet: HashSet<String>) : (RoomItem) -> Boolean {
    override fun invoke(room: RoomItem): Boolean {
        return !joinedSet.contains(room.id)
    }

}
