/*
 * Renders one entry of the chat message list at index i. Depending on the message type and its
 * neighbour, it draws a time divider, a centered notice, or a full bubble row with avatar, sender
 * name, multi-select circle and read receipt. All shared Compose state comes in through the
 * constructor. invoke reads that state during composition and writes back only from click handlers
 * (selectedMsgs, profileCardUid, msgMenu) or by launching ViewerActivity. items is the indexed
 * list used for neighbour comparisons, while msgs is scanned separately to find the latest own
 * message for the receipt.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashSet

// ChatScreen 消息列表中单条消息的渲染：时间分隔、撤回/系统提示、气泡、已读回执
class ChatMessageItem(
    private val items: List<ChatMsg>,
    private val todoDoneLabels: HashSet<String>,
    private val msgs: SnapshotStateList<ChatMsg>,
    private val isGroupRoom: MutableState<Boolean>,
    private val groupNames: MutableState<Map<String, String>>,
    private val showMemberNames: MutableState<Boolean>,
    private val selectedMsgs: SnapshotStateList<String>,
    private val ctx: Context,
    private val multiMode: MutableState<Boolean>,
    private val profileCardUid: MutableState<String?>,
    private val msgMenu: MutableState<ChatMsg?>,
    private val roomId: String,
    private val readMap: MutableState<Map<String, Long>>,
) {
    /**
     * Called once per lazy-list index, so i must be a valid index into items. The previous
     * element's ts drives both the divider and the grouping, so the 5-minute gaps only mean
     * something when items is ordered by ts; with an out-of-order pair the gap goes negative and
     * no divider is drawn.
     */
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
                val m = items[i]
                // 未标[完成]的 rain.todo：若同名项已在完成列表里，直接隐藏
                if (m.msgtype == "rain.todo" && !m.text.startsWith("[完成]")
                    && m.text.trim() in todoDoneLabels) return
                // The 0L for the first item never decides anything, because i == 0 forces the
                // divider and grouping requires i > 0.
                val prevTs = if (i > 0) items[i - 1].ts else 0L
                // Strictly greater than 300000 ms: messages at 10:00 and 10:06 differ by 360000 ms
                // and get a label. A gap of exactly 300000 gets neither a label nor grouping,
                // since grouping needs strictly less.
                if (i == 0 || (m.ts - prevTs) > 5 * 60_000L) {
                    Text(
                        chatTimeLabel(m.ts),
                        fontSize = 12.sp,
                        color = Color(0xFFB2B2B2),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    )
                }
                // 微信式相邻气泡：同一发送者、5 分钟内连发——缩小垂直间距、每条只在首条显示一个头像
                val grouped = i > 0 && items[i - 1].sender == m.sender && (m.ts - prevTs) < 5 * 60_000L

                // Recall notices are plain centered grey text whatever the sender, with no avatar,
                // bubble or click handling.
                if (m.msgtype == "rain.recall") {
                    Text(
                        m.text, fontSize = 12.sp, color = Color(0xFF8A8A8A),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    )
                } else if (m.msgtype == "m.system") {
                    // 系统消息只在群聊里显示，否则隐藏
                    if (isGroupRoom.value) {
                        // Outside group rooms a system message composes nothing, leaving an empty
                        // list item.
                        Text(
                            m.text, fontSize = 12.sp, color = Color(0xFF8A8A8A),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        )
                    }
                } else {
                    // Grouped follow-ups get 1dp vertical padding instead of 4dp, so a burst from
                    // one sender reads as one block.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(vertical = if (grouped) 1.dp else 4.dp),
                        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only other people's messages get a left-side avatar; the own avatar is
                        // drawn after the bubble further down.
                        if (!m.mine) {
                            // 连发分组里只在组首显示头像，其余留等宽占位保持气泡左沿对齐
                            if (!grouped) Avatar(
                                groupNames.value[m.sender] ?: m.sender.substringBefore(":").removePrefix("@"),
                                size = 36, uid = m.sender,
                            ) else Spacer(Modifier.width(36.dp))
                            // The 8dp gap follows both the avatar and the 36dp placeholder, so
                            // bubble left edges stay aligned within a group.
                            Spacer(Modifier.width(8.dp))
                        }
                        // 群聊里把发送者名字放在气泡正上方
                        // 布局：外列垂直堆叠 [名字][气泡Row]，名字与气泡同在一列
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start,   // 自己消息右对齐，别人消息左对齐
                        ) {
                            // The name shows only on the first message of a group from someone
                            // else, with the toggle on and either a group room or more than two
                            // entries in groupNames. The fallback strips the server part and the
                            // @, so "@alice:host" becomes "alice".
                            if (!m.mine && !grouped && showMemberNames.value && (isGroupRoom.value || groupNames.value.size > 2)) {
                                // 优先用群成员名，否则用 mxid 前缀
                                val sn = groupNames.value[m.sender] ?: m.sender.substringBefore(":").removePrefix("@")
                                Text(sn, fontSize = 12.sp, color = TextGray, modifier = Modifier.padding(start = 4.dp, bottom = 3.dp))   // start=4 左边留空，名字不贴头像
                            }
                            // 多选模式：点整条气泡（Row）切选中 + 左侧圆圈指示，自己/别人/任何消息都可选
                            // combinedClickable：单击=多选切换 / 长按=微信式操作菜单（多选模式下不弹）
                            val rowClickable = Modifier.combinedClickableCompat(
                                onClick = {
                                    if (multiMode.value) {
                                        // The membership check before add keeps each id in
                                        // selectedMsgs at most once.
                                        if (selectedMsgs.contains(m.id)) selectedMsgs.remove(m.id) else selectedMsgs.add(m.id)
                                    } else if (m.text.contains("微信联系人") && m.text.contains("发发微信号添加好友")) {
                                        // 点名片文字气泡 → 弹 App 内名片卡
                                        Regex("""name=(\S+) sid=([A-Za-z0-9_]+)""").find(m.text)?.let { mm ->
                                            profileCardUid.value = "wxwr:${mm.groupValues[2]}|${mm.groupValues[1]}"
                                        }
                                    } else if (m.msgtype == "rain.contact") {
                                        // 点微信名片卡片 → App 内名片卡（解析 JSON）
                                        try {
                                            // The whole text must parse as JSON or the exception
                                            // is swallowed and the tap does nothing. The name is
                                            // then taken from the same raw text by a lazy match
                                            // that stops at the first "(". The card key has the
                                            // form "wxwr:<wxid>|<name>", with an empty wxid when
                                            // the field is absent.
                                            val cj = org.json.JSONObject(m.text)
                                            val cTxt = m.text.removePrefix("📇 [联系人] ")
                                            Regex("""名字：(.+?)\(""").find(cTxt)?.let { mm ->
                                                profileCardUid.value = "wxwr:${cj.optString("wxid","")}|${mm.groupValues[1]}"
                                            }
                                        } catch (e: Exception) {}
                                    } else if (m.msgtype == "m.image" || m.msgtype == "m.video") {
                                        // 点击图片/视频 → 打开全屏查看
                                        val uri = Api.mediaUrl(m.url)
                                        // When Api.mediaUrl yields null the tap is silently
                                        // ignored.
                                        if (uri != null) {
                                            // ViewerActivity receives the resolved url under "uri"
                                            // and a boolean "isVideo".
                                            val intent = Intent(ctx, ViewerActivity::class.java).apply {
                                                putExtra("uri", uri); putExtra("isVideo", m.msgtype == "m.video")
                                            }
                                            // The fade transition is applied only when ctx is
                                            // actually an Activity; otherwise the default
                                            // animation is used.
                                            ctx.startActivity(intent)
                                            (ctx as? android.app.Activity)?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                        }
                                    }
                                },
                                onLongClick = {
                                    if (!multiMode.value) msgMenu.value = m
                                },
                            )
                            // 多选模式才显示勾选圆圈
                            Row(
                                modifier = rowClickable,
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // 多选指示：选中显示对勾，未选中显示灰色空圈
                                if (multiMode.value) {
                                    // sel is read from the snapshot list during composition, so a
                                    // toggle in onClick recomposes this circle.
                                    val sel = selectedMsgs.contains(m.id)
                                    Box(
                                        Modifier.size(22.dp).clip(CircleShape)
                                            .background(if (sel) WeChatGreen else Palette.card)
                                            .padding(3.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Unselected draws a light grey disc inside the 3dp
                                        // padding, leaving a thin ring of Palette.card around it.
                                        if (sel) Text("✓", color = Color.White, fontSize = 12.sp)
                                        else Box(Modifier.fillMaxSize().clip(CircleShape).background(Color(0xFFE0E0E0)))
                                    }
                                    Spacer(Modifier.width(8.dp))
                                }
                                // 微信式气泡尾巴（别人 / 我）；图片/视频消息不要气泡底色（对齐微信）
                                val isMedia = m.msgtype == "m.image" || m.msgtype == "m.video"
                                // The tail sits before the bubble for others and after it for own
                                // messages, mirroring the layout.
                                if (!m.mine) BubbleTail(Palette.bubbleOther, toRight = true)
                                // Media is capped at 220dp with only a 4dp corner clip and no
                                // background. Text bubbles are capped at 260dp, coloured by side
                                // and padded.
                                Box(
                                    modifier = if (isMedia)
                                        Modifier.widthIn(max = 220.dp).clip(RoundedCornerShape(4.dp))   // 无气泡底色，只保留轻圆角
                                    else
                                        Modifier.widthIn(max = 260.dp)
                                            // 气泡圆角 6dp
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(if (m.mine) Palette.bubbleMine else Palette.bubbleOther)
                                            .padding(horizontal = 12.dp, vertical = 10.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // onSenderClick writes to the same profileCardUid state as the
                                    // card taps, so every path opens the same profile card.
                                    BubbleContent(
                                        m, roomId = roomId,
                                        onSenderClick = { uid -> profileCardUid.value = uid },
                                    )
                                }
                                // The own avatar (40dp versus 36dp for others) does not consult
                                // grouped, so it appears beside every own message.
                                if (m.mine) {
                                    BubbleTail(Palette.bubbleMine, toRight = false)
                                    Spacer(Modifier.width(8.dp))
                                    // 自己消息头像在右
                                    val myName = Api.displayName ?: (Api.userId ?: "").substringBefore(":").removePrefix("@")
                                    // With no Api.userId both name and uid fall back to the empty
                                    // string.
                                    Avatar(myName, size = 40, uid = Api.userId ?: "")
                                }
                            }
                            // 消息正下方：已读回执（单聊，只在自己最新一条下显示）
                            if (m.mine && !isGroupRoom.value) {
                                // Scans msgs rather than items, so the receipt follows the newest
                                // own message in the full list; this scan runs for every own
                                // message composed.
                                val lastMine = msgs.lastOrNull { it.mine }
                                if (m.id == lastMine?.id && m.msgtype != "m.system") {
                                    // 排除自己的读回执，只看好友已读
                                    val myShort = (Api.userId ?: "").substringBefore(":").removePrefix("@")
                                    // readMap keys may be either the short name or the full id, so
                                    // both forms of the own id are excluded.
                                    val friendReads = readMap.value.filter { (uid, _) ->
                                        uid != myShort && uid != Api.userId
                                    }
                                    // 好友读过此消息当且仅当 readTs >= m.ts
                                    val readN = friendReads.filter { it.value >= m.ts }.size
                                    // Example: readMap {"bob": 1000, own id: 2000} with m.ts 900
                                    // leaves bob, and 1000 ≥ 900 gives readN 1, so "已读" in green;
                                    // if bob's value were 800, readN is 0 and it shows "未读" in
                                    // grey. Two or more friend reads give "已读 N".
                                    val rt = if (readN == 0) "未读" else if (readN == 1 && !isGroupRoom.value) "已读" else "已读 $readN"
                                    Text(rt, fontSize = 12.sp,
                                        color = if (readN == 0) Color(0xFFB2B2B2) else WeChatGreen,   // 未读灰色/已读绿色
                                        modifier = Modifier.padding(top = 2.dp, end = 6.dp))
                                }
                            }
                        }
                    }
                }
    }
}
