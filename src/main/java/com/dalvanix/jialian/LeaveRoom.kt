/*
 * Suspends while asking Api to leave the room with this id.
 */
package com.dalvanix.jialian

suspend fun leaveRoom(roomId:String) = Api.leave(roomId)
