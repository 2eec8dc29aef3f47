package com.dalvanix.jialian

private class TodoSendJob(private val roomId: String, private val label: String) {
    suspend fun run() { Api.sendTodo(roomId, label, true) }
}
