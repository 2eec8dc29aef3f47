/*
 * Captures the arguments for MainActivity.handleResult so the call can run later as a Runnable,
 * for example when posted to another thread.
 */
package com.dalvanix.jialian

import org.json.JSONObject

internal class MainActivityRunnable(
    private val activity: MainActivity,
    private val text: String,
    private val payload: JSONObject,
    private val index: Int,
    private val response: JSONObject
) : Runnable {
    override fun run() {
        MainActivity.handleResult(activity, text, payload, index, response)
    }
}
