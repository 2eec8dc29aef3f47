/*
 * Fetches the member map for whichever room Call.roomId holds at call time.
 */
package com.dalvanix.jialian

private suspend fun loadMembers(): Map<String, String> = Api.members(Call.roomId.value)
