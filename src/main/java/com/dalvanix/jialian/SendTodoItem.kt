package com.dalvanix.jialian

suspend fun sendTodoItem(roomId: String, label: String) {
    // The third argument is always true for items sent here.
    Api.sendTodo(roomId, label, true)
}
