package com.dalvanix.jialian

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Connectivity diagnosis: times a request for /update.json on every endpoint in parallel, one result line each. */
internal suspend fun CoroutineScope.measureEndpoints(eps: List<Pair<String, String>>): List<String> {
    val t0 = System.currentTimeMillis()
    // Each endpoint gets its own async, so the total time follows the slowest endpoint, not the
    // sum.
    val res = eps.map { (name, u) ->
        async {
            val st = System.currentTimeMillis()
            // Any exception, such as a malformed URL, counts as unreachable and does not fail the
            // batch.
            val ok = try {
                val c = (URL(u + "/update.json").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 6000
                }
                val code = c.responseCode
                c.inputStream.close()
                code == 200
            } catch (e: Exception) { false }
            val dt = System.currentTimeMillis() - st
            "$name：" + if (ok) "$dt 毫秒" else "不通（${dt} 毫秒超时）"
        }
    }.awaitAll()
    // Only the total duration is logged.
    Log.w("raindiag", "diag total=${System.currentTimeMillis() - t0}ms")
    // The lines keep the order of eps.
    return res
}
