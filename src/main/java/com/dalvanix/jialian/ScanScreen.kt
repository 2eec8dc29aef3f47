/*
 * Takes one preview photo with the system camera and decodes a QR code from it with ZXing.
 * parseScan's kind routes the result: a user opens a card, a room is joined in a coroutine, and
 * any other kind shows its text. Only one message state is kept, and the card and join branches
 * leave it unchanged.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.launch

/** 扫一扫：系统相机拍一张，ZXing 识别，parseScan 分流：用户→名片，群→加入，其他显示原文 */
@Composable
fun ScanScreen(onBack: () -> Unit, onOpenCard: (String) -> Unit) {
    HideBottomBar(); BackHandler(onBack = onBack)
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    val shown = remember { mutableStateOf("") }
    // bmp is null when the user cancels the camera, so nothing is decoded.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        val raw = bmp?.let { decodeQr(it) }
        val p = raw?.let { parseScan(it) }
        // A null kind covers three cases: no photo, no decodable code, and parseScan returning
        // null.
        when (p?.first) {
            null -> shown.value = "没有识别到二维码"
            "user" -> onOpenCard(p.second)
            "room" -> scope.launch { joinGroup(ctx, p) }
            else -> shown.value = p.second
        }
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("扫一扫", onBack)
        // Passes null because TakePicturePreview takes no input.
        MenuRow("拍照识别二维码") { take.launch(null) }
        if (shown.value.isNotBlank()) Text(shown.value, Modifier.fillMaxWidth().background(Palette.card).padding(16.dp), color = Palette.text, fontSize = 15.sp)
    }
}

private fun decodeQr(b: Bitmap): String? {
    // Copies the pixels row by row, with stride equal to width. A 640x480 preview needs a
    // 307200-entry array.
    val px = IntArray(b.width * b.height)
    b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
    // ReaderException covers not-found, checksum and format errors, and each of them yields null.
    return try { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text } catch (e: ReaderException) { null }
}
