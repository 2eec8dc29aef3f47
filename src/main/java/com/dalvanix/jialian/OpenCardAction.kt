/*
 * Zero-argument callback that opens the card of the request's "from" sender.
 */
package com.dalvanix.jialian

import org.json.JSONObject

class OpenCardAction(
    private val onOpenCard: (String) -> Unit,
    private val request: JSONObject
) : () -> Unit {
    override fun invoke() = onOpenCard(request.optString("from"))
}
