package com.dalvanix.jialian

/** 直接加一项待办。 */
internal fun sendTodoItem(roomId: String, label: String) { Api.sendTodo(roomId, label, false) }
