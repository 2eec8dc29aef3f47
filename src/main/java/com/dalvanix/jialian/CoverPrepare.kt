package com.dalvanix.jialian

import android.content.Context
import android.net.Uri

/**
 * Delegates directly and returns whatever compressImage returns for this uri.
 */
internal suspend fun coverBytes(ctx: Context, uri: Uri) = compressImage(ctx, uri)
