/*
 * Uploads a queued short video from WorkManager input data and reports failure, retry or success.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File

/** 后台上传一条短视频（输入：path、caption、duration、token）；失败交给 WorkManager 按退避重试，成功后删掉待传副本 */
class VideoUploadWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        // A missing path or missing file returns failure, so WorkManager does not retry it.
        val file = File(inputData.getString("path") ?: return Result.failure())
        if (!file.exists()) return Result.failure()
        // 进程被系统重启后内存里没有登录令牌
        if (Api.token == null) Api.token = inputData.getString("token")
        // Any exception from the upload asks for a retry. The file is deleted only after a
        // successful upload, so retries still find it.
        return try {
            ShortVideoApi.upload(file, inputData.getString("caption").orEmpty(), inputData.getLong("duration", 0L))
            file.delete()
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
