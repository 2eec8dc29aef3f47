package com.dalvanix.jialian

/** 本地消息库（SQLite） */
object Store {
    fun clearAll(): Unit = TODO("03")
}
