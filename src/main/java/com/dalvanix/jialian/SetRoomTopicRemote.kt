package com.dalvanix.jialian

/** 同步设置话题。 */
internal fun setRoomTopicRemote(roomId: String, topic: String) { Api.setRoomTopic(roomId, topic) }
