/*
 * Immutable value record for one image: id, Uri, bucket, added timestamp.
 */
package com.dalvanix.jialian

import android.net.Uri

data class DeviceImage(val id: Long, val uri: Uri, val bucketId: String, val bucket: String, val added: Long)
