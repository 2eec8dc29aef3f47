/*
 * Thin getters and setters over the group-info page's MutableStates, plus factories that build
 * suspend blocks saving the room name or topic, meant for withContext on Dispatchers.IO.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// 群信息页状态的读写，RoomInfoSaveClick 按名字调用
internal fun roomInfoInput(s: MutableState<String>) = s.value
internal fun roomInfoEditingValue(s: MutableState<String>) = s.value
internal fun roomInfoTopicShown(s: MutableState<String>) = s.value
internal fun roomInfoTopicLoaded(s: MutableState<Boolean>) = s.value
/**
 * Each setter writes value, which recomposes any composable that reads that state.
 */
internal fun setRoomInfoInput(s: MutableState<String>, v: String) { s.value = v }
internal fun setRoomInfoEditing(s: MutableState<String>, v: String) { s.value = v }
internal fun setRoomInfoName(s: MutableState<String>, v: String) { s.value = v }
internal fun setRoomInfoTopic(s: MutableState<String>, v: String) { s.value = v }
internal fun setRoomInfoTopicShown(s: MutableState<String>, v: String) { s.value = v }
internal fun setRoomInfoTopicConflict(s: MutableState<String>, v: String) { s.value = v }
internal fun setRoomInfoPendingTopic(s: MutableState<String>, v: String) { s.value = v }
internal fun setRoomInfoNickname(s: MutableState<String>, v: String) { s.value = v }
internal fun setRoomInfoMembers(s: MutableState<Map<String, String>>, v: Map<String, String>) { s.value = v }

/** 保存群名 / 群公告（在 Dispatchers.IO 上运行） */
internal fun roomInfoNameSave(roomId: String, name: String): suspend CoroutineScope.() -> Unit = { updateRoomName(roomId, name) }
/**
 * As with the name, the topic is captured when the block is built, not when it runs, so later
 * edits to the input do not change what is saved.
 */
internal fun roomInfoTopicSave(roomId: String, topic: String): suspend CoroutineScope.() -> Unit = { updateRoomTopic(roomId, topic) }
