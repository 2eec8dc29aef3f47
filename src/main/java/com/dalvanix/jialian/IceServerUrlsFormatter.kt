/*
 * Renders an ICE server as its URL list joined by commas, without spaces.
 */
package com.dalvanix.jialian

import org.webrtc.PeerConnection

internal object IceServerUrlsFormatter : (PeerConnection.IceServer) -> CharSequence {
    override fun invoke(it: PeerConnection.IceServer): CharSequence = it.urls.joinToString(",")
}
