/*
 * Classifies a room as solo, dm or group, and keeps each verdict, the cached flags, the manual
 * overrides and the local direct-room map in the "rain" shared preferences, using per-room key
 * prefixes. decide runs an ordered cascade: member count, manual override, cached verdict, the
 * create flag, the summary flag, the local direct map, and finally the name and member count.
 * decideAndStore wraps decide, saving only known-state verdicts and pruning dm_ entries when the
 * verdict is group. Every preference access swallows exceptions and falls back to null, empty or
 * no-op, so without an app context decisions are automatic and uncached.
 */
package com.dalvanix.jialian

// ============================================================
//  RoomKind — 判定房间是 单聊/群聊/仅自己，并把判定与相关标志缓存在本地
//  SharedPreferences（"rain"）中。
// ============================================================
object RoomKind {
    const val GROUP = "group"
    const val DM    = "dm"
    const val SOLO  = "solo"   // 仅自己一人

    /**
     * Returns null when Api.appCtx is null or the lookup throws, so callers see an empty store.
     */
    private fun prefs(): android.content.SharedPreferences? =
        try { Api.appCtx?.getSharedPreferences("rain", android.content.Context.MODE_PRIVATE) } catch (_: Exception) { null }

    // 缓存的判定（dm/group）；无=从未成功判定过
    fun stored(rid: String): String? =
        try { prefs()?.getString("kind_$rid", null) } catch (_: Exception) { null }

    fun remember(rid: String, kind: String) {
        try { prefs()?.edit()?.putString("kind_$rid", kind)?.apply() } catch (_: Exception) {}
    }

    // 清该房的判定缓存
    fun forget(rid: String) {
        try { prefs()?.edit()?.remove("kind_$rid")?.apply() } catch (_: Exception) {}
    }

    // 用户对该房的手动判定（群/单）。返 group/dm，无=跟自动
    fun manual(rid: String): String? =
        try { if (prefs()?.contains("manual_$rid") == true) prefs()?.getString("kind_$rid", null) else null } catch (_: Exception) { null }

    /**
     * Writes into the same kind_ key the automatic cache uses, and manual_ marks it so manual()
     * returns it; decide then trusts it before any other check.
     */
    fun setManual(rid: String, kind: String) {
        try { prefs()?.edit()?.putString("kind_$rid", kind)?.putBoolean("manual_$rid", true)?.apply() } catch (_: Exception) {}
        if (kind == GROUP) pruneDirect(rid)   // 手动认群=剔除本地 m.direct 中该房
    }

    // 缓存的标志 (hasCreate, isDirect)；以 "n:n" 成对存储
    fun cachedFlags(rid: String): Pair<Boolean, Boolean>? {
        return try {
            // Stored as 1/0 digits, so "1:0" gives (true, false); a value that does not split into
            // exactly two parts yields null.
            val s = prefs()?.getString("flags2_$rid", null) ?: return null
            val p = s.split(":"); if (p.size != 2) return null
            Pair(p[0] == "1", p[1] == "1")
        } catch (_: Exception) { null }
    }

    fun saveFlags(rid: String, hasCreate: Boolean, isDirect: Boolean) {
        try {
            prefs()?.edit()?.putString("flags2_$rid", "${if (hasCreate) 1 else 0}:${if (isDirect) 1 else 0}")?.apply()
        } catch (_: Exception) {}
    }

    // 本地 m.direct 集合：所有 dm_ 前缀键的非空字符串值。异常时返回已收集到的部分，不抛。
    fun directRooms(): Set<String> {
        val s = HashSet<String>()
        try {
            val pref = prefs()
            val all = pref?.all ?: emptyMap<String, Any>()
            for ((k, v) in all) {
                // Collects the values, not the keys, so the set holds room ids, and blank or
                // non-string values are skipped.
                if (k.startsWith("dm_") && v is String && v.isNotBlank()) s.add(v)
            }
        } catch (_: Exception) { }
        return s
    }

    // 登出/切号：按 key 前缀清「账号作用域」状态——dm_/kind_/flags2_/manual_/
    // members_/userinfo_/avatar_url_ 以及 friends_cache/groups_cache，其余键保留。
    fun clearAccountScoped() {
        try {
            val pref = prefs() ?: return
            val ed = pref.edit()
            val all = pref.all
            for (k in all.keys) {
                if (k.startsWith("dm_") || k.startsWith("kind_") || k.startsWith("flags2_")
                    || k.startsWith("manual_") || k.startsWith("members_")
                    || k.startsWith("userinfo_") || k.startsWith("avatar_url_")
                    || k == "friends_cache" || k == "groups_cache") ed.remove(k)
            }
            // All removals are batched in one editor, and keys matching no listed prefix or name
            // survive.
            ed.apply()
        } catch (_: Exception) { }
    }

    /**
     * 判定房间。成员数 members==1 → SOLO。
     *
     * @param roomName 房间名；空名且不超过 2 员时倾向单聊
     * @param createDirect m.room.create.is_direct；@param memberDirect summary is_direct
     * @param stateKnown 标志是否「已成功判定」。为 false 时仅按本地 m.direct 判单聊，其余一律群聊。
     *   `stateKnown=true` 时：空名 2 员单聊、其余群聊。
     * @param inDirectMap 本地 m.direct 含该房
     */
    fun decide(rid: String, members: Int, roomName: String,
               createDirect: Boolean, memberDirect: Boolean,
               stateKnown: Boolean = true, inDirectMap: Boolean = false): String {
        // Checked before the manual override, so a room with one member is solo even if the user
        // marked it group or dm.
        if (members == 1) return SOLO
        // 手动覆盖优先，直接信、绕过一切自动推断
        val man = manual(rid)
        if (man == GROUP) return GROUP
        if (man == DM) return DM
        // 缓存优先；dm 缓存仅在不超过 2 员且空名时沿用，否则清掉后继续判定
        val cached = stored(rid)
        if (cached == GROUP) return GROUP
        // For example, a cached dm room that now has 3 members, or now has a name, is forgotten,
        // and the cascade continues, possibly ending in group.
        if (cached == DM && members <= 2 && roomName.isBlank()) return DM
        if (cached == DM) forget(rid)
        // The create flag counts regardless of member count or name, unlike the next two checks,
        // which are capped at 2 members.
        if (createDirect) return DM
        // member summary 的 is_direct
        if (memberDirect && members <= 2) return DM
        // 本地 m.direct 兜底
        if (inDirectMap && members <= 2) return DM
        if (!stateKnown) {
            // Here directRooms is scanned with no member cap, so an unknown-state room of any size
            // in the map is dm.
            return if (rid in directRooms()) DM else GROUP
        }
        // For example, 2 members with a blank name gives dm, while a named pair, or any count
        // above 2, gives group.
        if (members == 2 && roomName.isBlank()) return DM   // 仅 stateKnown 时才按空名 2 员判单聊
        return GROUP
    }

    // 判定且回写缓存：**仅 stateKnown 且判定为确定 群/单 才落盘**。
    fun decideAndStore(rid: String, members: Int, roomName: String,
                       createDirect: Boolean, memberDirect: Boolean,
                       stateKnown: Boolean = true, inDirectMap: Boolean = false): String {
        val k = decide(rid, members, roomName, createDirect, memberDirect, stateKnown, inDirectMap)
        // Solo verdicts and unknown-state verdicts are never saved, and a saved group
        // short-circuits every later decide until it is forgotten or cleared.
        if (stateKnown && (k == GROUP || k == DM)) remember(rid, k)
        // 判定为群 = 剔除该房残留的本地 m.direct
        if (k == GROUP) pruneDirect(rid)
        return k
    }

    // 剔除本地 m.direct 中该房
    private fun pruneDirect(rid: String) {
        try {
            val pref = prefs() ?: return
            val ed = pref.edit(); val all = pref.all; var changed = false
            // Removes every dm_ entry pointing at rid, and skips apply when none matched.
            for ((k, v) in all) if (k.startsWith("dm_") && v is String && v == rid) { ed.remove(k); changed = true }
            if (changed) ed.apply()
        } catch (_: Exception) {}
    }
}
