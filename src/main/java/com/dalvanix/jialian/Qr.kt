/*
 * Draws text as a square black-and-white QR bitmap, copying each cell of the ZXing bit matrix into
 * one pixel.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/* 本机生成二维码位图（ZXing） */
object Qr {
    fun make(text: String, size: Int = 600): Bitmap {
        // ZXing scales the matrix up to the requested width and height, so indexing it with the
        // pixel coordinates below lines up one to one.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) for (y in 0 until size)
            bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        return bmp
    }
}
