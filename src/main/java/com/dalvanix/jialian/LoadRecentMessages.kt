package com.dalvanix.jialian

import org.json.JSONArray

// ============================================================
// 历史消息（limit 80）
// ============================================================
suspend fun loadRecentMessages(roomId: String): JSONArray = Api.messages(roomId, 80)
