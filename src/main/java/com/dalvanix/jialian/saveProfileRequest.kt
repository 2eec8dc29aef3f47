/*
 * Sends gender, region and signature together to the social profile endpoint and returns its JSON
 * reply.
 */
package com.dalvanix.jialian

suspend fun saveProfileRequest(gender: androidx.compose.runtime.MutableState<String>, region: androidx.compose.runtime.MutableState<String>, signature: androidx.compose.runtime.MutableState<String>): org.json.JSONObject {
    // The values are read when the function is called, not when the states change later.
    val body = org.json.JSONObject().put("gender", gender.value).put("region", region.value).put("signature", signature.value)
    return Api.social("/profile/set", body)
}
