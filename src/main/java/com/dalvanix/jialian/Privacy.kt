package com.dalvanix.jialian

import org.json.JSONObject

/**
 * Sends an empty JSON object as the body and returns the call's result.
 */
fun fetchPrivacy(): JSONObject = Api.call("POST", "/profile/privacy/get", "{}")

    /** 改一个开关并提交到服务器；返回服务器的响应 */
    fun savePrivacy(field: String, value: Boolean): JSONObject =
        Api.call("POST", "/profile/privacy/set", JSONObject().put(field, value).toString())
