package com.dalvanix.jialian

/** 直接加一项待办。 */
internal fun sendTodoItem(roomId: String, v: String) { Api.sendTodo(roomId, v, false) }
