/*
 * Fetches a room's recent events, turns them into ChatMsg rows for display, and posts
 * call-signalling events to Call on the main thread. Events come from Api.messages. When that
 * batch holds nothing displayable, up to five older pages from Api.messagesFrom are prepended, and
 * the result is deduplicated by event_id before any row is built. A read receipt for the last
 * event is sent next. The parsing loop reads per-room preferences for locally deleted ids and a
 * clear time, and uses maps local to each call so that a repeated system note within two minutes
 * is shown once. msgs is only read, and the rows are returned rather than added to it.
 */
package com.dalvanix.jialian

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject

suspend fun loadChatMessages(
  msgs: SnapshotStateList<ChatMsg>, roomId: String, ctx: Context,
  historyLimit: MutableIntState, loadedLimit: MutableIntState, groupNames: MutableState<Map<String, String>>
): ArrayList<ChatMsg> {
  // When rows are already shown and historyLimit has not grown past loadedLimit, a fixed window of
  // 50 is fetched: historyLimit 100 with loadedLimit 100 gives 50, while historyLimit 150 with
  // loadedLimit 100 gives 150.
  val prev = msgs.isNotEmpty() && historyLimit.intValue <= loadedLimit.intValue
  val limit = if (prev) 50 else historyLimit.intValue
  var arr = Api.messages(roomId, limit)
  var hasDisplayable = false
  // The scan stops at the first text or image message; a message with a blank body and no image
  // msgtype does not count.
  for (i in 0 until arr.length()) {
    val e = arr.getJSONObject(i)
    val c = e.optJSONObject("content")
    if (e.optString("type") == "m.room.message" && c != null &&
      (c.optString("body", "").isNotBlank() || c.optString("msgtype", "") == "m.image")) {
      hasDisplayable = true; break
    }
  }
  // Backward paging happens only for a non-empty batch with no displayable message, so an empty
  // room skips it.
  if (!hasDisplayable && arr.length() > 0) {
    var before = ""
    for (i in 0 until 5) { // 最多5页≈500条
      // before is empty for the first page and then takes the token returned by the previous page.
      val (older, next) = Api.messagesFrom(roomId, 100, before)
      if (older.length() == 0) break
      // Older events go ahead of those already held, which keeps the last element as the one the
      // read receipt targets.
      val merged = JSONArray()
      for (j in 0 until older.length()) merged.put(older.getJSONObject(j))
      for (j in 0 until arr.length()) merged.put(arr.getJSONObject(j))
      arr = merged
      // A blank token stops paging before the five-page cap.
      if (next.isBlank()) break
      before = next
    }
  }
  // 去重：基于 event_id，防止同一事件在不同分页结果中重复出现
  val dedup = mutableMapOf<String, JSONObject>()
  for (i in 0 until arr.length()) {
    val e = arr.getJSONObject(i)
    // An event without event_id is keyed by its index, such as "#3", so such events are never
    // merged with each other.
    val id = e.optString("event_id", "#$i")
    // The first occurrence wins, and mutableMapOf keeps insertion order, so the rebuilt array
    // keeps the event sequence.
    if (id !in dedup) dedup[id] = e
  }
  // The array is rebuilt only when duplicates existed; for example, 120 events with 3 repeated ids
  // become 117.
  if (dedup.size != arr.length()) {
    val old = arr.length()
    arr = JSONArray(dedup.values.toList())
    Log.w("rainchat", "dedupe $old -> ${dedup.size}")
  }
  Log.w("rainchat", "open room=${roomId.takeLast(8)} msgs=${arr.length()} limit=$limit")
  try { // 打开即发已读回执
    if (arr.length() > 0) {
      // The receipt goes to the final event of any type; a blank id sends nothing, and exceptions
      // are ignored so that loading continues.
      val last = arr.getJSONObject(arr.length() - 1).optString("event_id")
      if (last.isNotBlank()) Api.sendReadReceipt(roomId, last)
    }
  } catch (_: Exception) {}
  val del = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
    .getStringSet("deleted_$roomId", emptySet()) ?: emptySet()
  // seen maps a note text or prefixed key to the timestamp it was last shown at, memberNames holds
  // display names met earlier in this batch, and sawName tracks whether a room-name event has
  // passed.
  val items = ArrayList<ChatMsg>(); val seen = HashMap<String, Long>()
  val memberNames = HashMap<String, String>(); var sawName = false
  for (i in 0 until arr.length()) {
    val e = arr.getJSONObject(i)
    if (e.optString("event_id") in del) continue // 跳过本地删除
    val c = e.optJSONObject("content")
    if (c != null && c.optString("msgtype") == "rain.call") {
      // offer 不在这里标记：留给 SyncService 扫到后响铃
      if (c.optString("type") == "offer" || !CallDedupe.mark(e.optString("event_id", ""))) continue
      if (e.optString("sender") == Api.userId) {
        // 本账号发出的信令：属于当前通话的 answer 表示已在他端接听
        val curId = Call.currentCallId()
        val cid = c.optString("callId")
        // A signal with no callId counts as the current call; otherwise a current call must exist
        // and its id must match.
        val mine = cid.isBlank() || (curId.isNotBlank() && cid == curId)
        if (c.optString("type") == "answer" && Call.state.value == 2 && mine) {
          Handler(Looper.getMainLooper()).post { Call.answeredElsewhere(ctx) }
        }
      } else {
        // 他人发来的信令：在主线程交给 Call 处理
        val senderUid = e.optString("sender").substringBefore(":").removePrefix("@")
        val cname = groupNames.value[senderUid] ?: senderUid
        val ts0 = e.optLong("origin_server_ts", 0L)
        Handler(Looper.getMainLooper()).post {
          // The age check runs when the posted block executes, and a missing timestamp of 0
          // bypasses it: a signal 25,000 ms old is dropped, and one 15,000 ms old is delivered.
          if (ts0 > 0L && System.currentTimeMillis() - ts0 > 20_000L) {
            Log.w("raincall", "stale signal skipped ts=$ts0") // 逾20秒的陈旧信令跳过
          } else {
            Call.onSignal(ctx, roomId, c, cname, e.optString("event_id"), e.optLong("origin_server_ts"))
          }
        }
      }
      // No call-signalling event becomes a row.
      continue
    }
    when (val evType = e.optString("type")) {
      "m.room.member" -> {
        val mem = e.getJSONObject("content").optString("membership", "")
        val st = e.optString("state_key", ""); val uid = st.substringBefore(":").removePrefix("@")
        val dn = e.optJSONObject("content")?.optString("displayname", "") ?: ""
        if (dn.isNotBlank()) memberNames[st] = dn
        // The name is taken from this batch's member events first, then groupNames by full id,
        // then by short id, then the short id itself.
        val who = memberNames[st] ?: groupNames.value[st] ?: groupNames.value[uid] ?: uid
        val me = e.optString("sender") == Api.userId  // 本人操作则第三人称改"你"
        val note = when (mem) {
          "join" -> {
            // A join whose previous membership was also join is treated as a nickname change.
            val pm = e.optJSONObject("unsigned")?.optJSONObject("prev_content")?.optString("membership", "") ?: ""
            if (pm == "join") { if (me) "你修改了群昵称" else "$who 修改了群昵称" } // 群昵称变更
            else if (me && uid == (Api.userId ?: "").substringBefore(":").removePrefix("@")) "你加入了群聊"
            else "$who 加入了群聊"
          }
          "leave" -> if (uid == (Api.userId ?: "").substringBefore(":").removePrefix("@")) "你退出了群聊" else "$who 离开了群聊"
          "invite" -> if (who.isNotBlank()) (if (me) "你邀请了 $who" else "$who 加入了群聊") else ""
          else -> ""
        }
        if (note.isNotBlank()) {
          val ts = e.optLong("origin_server_ts") // 同文案两分钟内去重
          val prev = seen[note] ?: 0L
          // A note at 1,000,000 ms followed by the same note at 1,090,000 ms shows once; a repeat
          // at 1,150,000 ms is more than 120 s later, so it shows and becomes the new reference.
          if (prev == 0L || kotlin.math.abs(ts - prev) > 120000) {
            seen[note] = ts
            items += ChatMsg(e.optString("event_id"), "", note, ts, false, "m.system")
          }
        }
      }
      else -> {
        if (evType == "m.room.topic") { // 群公告更新 → 本地提示（同公告两分钟内去重）
          val note = e.optJSONObject("content")?.optString("topic", "") ?: ""
          if (note.isNotBlank()) {
            // The prefix keeps a topic text apart from a membership note with the same wording.
            val ts = e.optLong("origin_server_ts"); val key = "topic:$note"
            val prev = seen[key] ?: 0L
            if (prev == 0L || kotlin.math.abs(ts - prev) > 120000) {
              seen[key] = ts
              items += ChatMsg(e.optString("event_id"), "", "群公告已更新", ts, false, "m.system")
            }
          }
        }
        if (evType == "m.room.name") { // 群名变更 → 本地提示（同名两分钟内去重）
          val nm = e.getJSONObject("content").optString("name", "")
          val ts = e.optLong("origin_server_ts"); val key = "name:$nm"
          val prev = seen[key] ?: 0L
          val initial = nm == "群聊" || !sawName // 首个群名事件及默认名不提示
          if (nm.isNotBlank() && !initial && (prev == 0L || kotlin.math.abs(ts - prev) > 120000)) {
            seen[key] = ts
            items += ChatMsg(e.optString("event_id"), "", "群名称已改为「${nm}」", ts, false, "m.system")
          }
          // Set after every room-name event, even a blank one, so only later renames are
          // announced.
          sawName = true
        } else {
          // Redacted events of any type become recall rows here, before the clear-time and 24-hour
          // filters.
          val rb = e.optJSONObject("unsigned")?.optJSONObject("redacted_because") // 已撤回的事件 → 撤回提示
          if (rb != null) {
            val rs = rb.optString("sender", "")
            items += ChatMsg(e.optString("event_id"), rs, if (rs == Api.userId) "你撤回了一条消息" else "对方撤回了一条消息", e.optLong("origin_server_ts"), false, "rain.recall")
            continue
          }
          if (evType != "m.room.message") continue
          // An event with neither msgtype nor body is dropped; one with only a body gets "m.text"
          // in its row.
          val ct = e.getJSONObject("content"); val type = ct.optString("msgtype", ""); if (type.isBlank() && ct.optString("body", "").isBlank()) continue
          val info = ct.optJSONObject("info")
          // 0 means the room was never cleared, so only events at or before a recorded clear time
          // are hidden.
          val clearedAt = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).getLong("clear_$roomId", 0L) // 清空后旧消息不再显示
          if (e.optLong("origin_server_ts") <= clearedAt) continue
          if (e.optLong("origin_server_ts") < System.currentTimeMillis() - 24L * 3600L * 1000L) continue // 超过24小时的消息不显示
          val qr = ct.optJSONObject("rain_quote")
          val qSender = qr?.optString("sender", "") ?: ""
          // A quoted sender is shown as the saved nick from Api.appCtx preferences, or else as the
          // short id.
          val qName = when {
            qSender == Api.userId -> "我"
            qSender.isBlank() -> ""
            else -> (Api.appCtx?.getSharedPreferences("rain", Context.MODE_PRIVATE)
              ?.getString("nick_$qSender", "")?.ifBlank { null }) ?: qSender.substringBefore(":").removePrefix("@")
          }
          val mArr = ct.optJSONArray("rain_mentions"); val mList = ArrayList<String>()
          if (mArr != null) for (k in 0 until mArr.length()) mList += mArr.optString(k)

          // The url falls back to rain_id, and duration is 0 when info is missing.
          items += ChatMsg(e.optString("event_id"), e.optString("sender"), ct.optString("body", ""),
            e.optLong("origin_server_ts"), e.optString("sender") == Api.userId,
            ct.optString("msgtype", "m.text"), ct.optString("url", ct.optString("rain_id")), info?.optLong("duration", 0) ?: 0,
            ct.optString("geo_uri", ""), ct.optString("name", ""), ct.optString("address", ""),
            ct.optDouble("accuracy", 0.0).toFloat(), qName, qr?.optString("text", "") ?: "", mList)
        }
      }
    }
  }
  // Rows keep event order, with system notes, recalls and messages interleaved as their events
  // appear.
  return items
}
