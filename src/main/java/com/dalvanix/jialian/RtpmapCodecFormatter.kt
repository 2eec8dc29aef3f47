/*
 * Keeps up to 24 characters after the rtpmap prefix, e.g. "111 opus/48000/2".
 */
package com.dalvanix.jialian

internal object RtpmapCodecFormatter : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = it.substringAfter("a=rtpmap:").take(24)
}
