/*
 * Posts an empty JSON object to /register/status and returns the parsed reply.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun fetchRegisterStatus(): JSONObject =
    Api.call("POST", "/register/status", "{}")
