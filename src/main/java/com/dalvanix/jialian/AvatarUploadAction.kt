/*
 * Uploads a picked image as the avatar. The image is prepared, then uploaded to get a media
 * reference, and that reference is saved through two profile calls, all on the IO dispatcher, with
 * a toast reporting the result.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class AvatarUploadAction(
    private val ctx: Context,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
            try {
                // A null from prepareImage ends the action silently, without a toast.
                val prepared = withContext(Dispatchers.IO) { prepareImage(ctx, uri) } ?: return
                val mxc = withContext(Dispatchers.IO) { Media.upload(prepared.first, "image/jpeg", "avatar.jpg") }
                withContext(Dispatchers.IO) { Api.setAvatar(mxc) }
                withContext(Dispatchers.IO) { Api.social("/profile/set", JSONObject().put("avatar", mxc)) }
                RainToast.success(ctx, "\u5934\u50cf\u5df2\u66f4\u65b0")
            } catch (e: Exception) {
                // Cancellation is rethrown, so a cancelled scope gets no failure toast.
                if (e is CancellationException) throw e
                RainToast.error(ctx, "\u4e0a\u4f20\u5931\u8d25")
            }
        }
}
