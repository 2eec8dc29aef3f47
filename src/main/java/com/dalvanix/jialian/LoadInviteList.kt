/*
 * Loads the friends JSON on the IO dispatcher, parses it into Friend objects and publishes to
 * inviteList only the friends not already in members.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

// 加载通讯录好友，过滤掉已在群内的成员，作为可邀请列表
suspend fun loadInviteList(members:MutableState<Map<String,String>>,
                             inviteList:MutableState<List<Friend>>) {
                                 try {
                                     val arr: JSONArray? = withContext(Dispatchers.IO) { loadFriendsJson() }
                                     // A null array gives the range 0 until 0, so arr!! is never
                                     // reached and the list comes out empty.
                                     val all = (0 until (arr?.length() ?: 0)).map { i ->
                                         val o = arr!!.getJSONObject(i)
                                         Friend(o.optString("id"), o.optString("remark"), o.optString("name"), o.optString("rain_id"))
                                     }
                                     // Member keys are matched by the prefix "@id:", so a friend
                                     // with id "bo" is not excluded by the key "@bob:x".
                                     inviteList.value = all.filter { f-> members.value.keys.none { it.startsWith("@${f.id}:") } }
                                 } catch (_: Exception) { }

                             }
