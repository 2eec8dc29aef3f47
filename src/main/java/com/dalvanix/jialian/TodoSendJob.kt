/*
 * Calls Api.sendTodo with the room, the label and a true flag.
 */
package com.dalvanix.jialian

internal class TodoSendJob(private val roomId: String, private val label: String) {
    suspend fun run() { Api.sendTodo(roomId, label, true) }
}
