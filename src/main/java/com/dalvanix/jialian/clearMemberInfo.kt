/*
 * Returns a handler that closes the member info by setting it to null.
 */
package com.dalvanix.jialian

fun clearMemberInfo(memberInfo: androidx.compose.runtime.MutableState<String?>): () -> Unit = {
    memberInfo.value = null
}
