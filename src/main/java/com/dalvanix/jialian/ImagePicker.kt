/*
 * Implements a full-screen image picker as a single composable. It checks the image-read
 * permission, then loads a device image list and an album list off the main thread and shows them
 * in a four-column grid where taps toggle selection in tap order. All state is remembered inside
 * the function. A LaunchedEffect keyed on the grant and the chosen album reloads the images, and a
 * preview flag swaps the whole screen for a full-screen view until it is tapped away. Sending
 * calls onClose first, then onSend with the chosen URIs and the original-size flag.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自定义图片选择器。
 *
 * 全屏浮层，带权限检测、相册切换、宫格缩略图、单击选中、预览、原图开关、发送(N)。
 */
@Composable
fun ImagePickerScreen(
    onClose: () -> Unit,
    onSend: (List<Uri>, Boolean) -> Unit
) {
    // 全屏 + 拦截返回键：关闭而非退出 app
    androidx.activity.compose.BackHandler(onBack = onClose)
    // Used for the permission check, the image and album loads, and the content resolver that
    // decodes thumbnails.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Replaced wholesale by each load in the effect below; the grid reads it directly.
    var images by remember { mutableStateOf(listOf<DeviceImage>()) }
    // Filled at most once per screen instance, because the effect only loads it while it is empty.
    var albums by remember { mutableStateOf(listOf<Pair<String, String>>()) } // id -> name
    // Changing this value restarts the LaunchedEffect, so picking an album reloads the grid.
    var selAlbum by remember { mutableStateOf<String?>(null) } // null = 最近项目
    var albumOpen by remember { mutableStateOf(false) }
    // Kept in tap order: the index plus one is the badge number, and the first entry keys the
    // preview. Taps toggle membership, so a URI never appears twice.
    var selected by remember { mutableStateOf(listOf<Uri>()) }
    // Only flipped by the toggle in the bottom bar and handed to onSend as its Boolean argument.
    var origin by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf(false) }
    // Starts true so the first frame shows the reading message rather than the empty-result
    // message.
    var loading by remember { mutableStateOf(true) }

    // 权限处理：API 33+ 用 READ_MEDIA_IMAGES，低版本用 READ_EXTERNAL_STORAGE
    val perm = if (Build.VERSION.SDK_INT >= 33)
        // Android 13 (API 33) split media access into per-type permissions, so image access needs
        // this one there.
        android.Manifest.permission.READ_MEDIA_IMAGES
    else android.Manifest.permission.READ_EXTERNAL_STORAGE
    // Read once from the current grant when first composed; after that only the launcher callback
    // changes it.
    var granted by remember {
        mutableStateOf(
            androidx.core.content.ContextCompat.checkSelfPermission(context, perm)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED
        )
    }
    // The callback writes the result into granted, which is an effect key. A grant therefore
    // restarts the load. A denial writes false over false, so the keys are unchanged and no new
    // request is launched.
    val permLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { g -> granted = g }

    // 未授权时请求；已授权则读取图片与相册列表
    LaunchedEffect(granted, selAlbum) {
        // Returns before touching loading, so while permission is missing the screen keeps its
        // initial loading message.
        if (!granted) { permLauncher.launch(perm); return@LaunchedEffect }
        loading = true
        // The load runs on the IO dispatcher and its result is assigned back on the effect's own
        // context; a null selAlbum is passed through for the default list.
        images = withContext(Dispatchers.IO) { Gallery.load(context, selAlbum) }
        // An empty album result leaves the list empty, so it is fetched again on the next reload.
        if (albums.isEmpty()) albums = withContext(Dispatchers.IO) { Gallery.buckets(context) }
        loading = false
    }

    // 预览层：点「预览」进入，全屏查看；点任意处关闭
    if (preview && selected.isNotEmpty()) {
        // Tapping anywhere on the black backdrop clears preview and returns to the grid.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black)
                .clickable { preview = false }
        ) {
            // 预览大图：以首个选中项为键加载
            val bigBmp by produceState<Bitmap?>(initialValue = null, selected.first()) {
                // Keyed on the first selected URI, so changes that leave the first item in place
                // do not redecode. The whole selection is still passed to the decoder.
                value = withContext(Dispatchers.IO) { decodeSelectedBitmap(context, selected) }
            }
            // Stays null until decoding finishes, so at first only the close mark is visible.
            bigBmp?.let {
                Image(bitmap = it.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    contentScale = ContentScale.Fit)
            }
            // Has its own click handler, although a tap here would also reach the backdrop's.
            Text(text = "×", color = Color.White, fontSize = 22.sp,
                modifier = Modifier.align(Alignment.TopStart).padding(16.dp).clickable { preview = false })
        }
        // Returning early composes only the overlay; selection and album state survive because
        // they are remembered above this branch.
        return
    }

    // Stacks the top bar, the optional album dialog, then the grid or a status message, and the
    // bottom bar.
    Column(modifier = Modifier.fillMaxSize().background(Palette.bg)) {

        // 顶栏：关闭 × + 标题 + 右侧相册切换图标
        Row(
            modifier = Modifier.fillMaxWidth().background(Palette.card)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Closes without sending, the same as the back handler.
            Text(text = "×", color = Palette.text, fontSize = 22.sp,
                modifier = Modifier.clickable(onClick = onClose).padding(end = 14.dp))
            // Falls back to the recent-items label when no album is chosen or its id is not in the
            // list yet, for example before the album list has loaded.
            val title = selAlbum?.let { id -> albums.firstOrNull { it.first == id }?.second } ?: "最近项目"
            Text(
                text = title,
                color = Palette.text, fontSize = 17.sp, textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f)
            )
            // 右侧：点击展开相册面板
            Box(
                modifier = Modifier.heightIn(min = 44.dp)
                    .clickable { albumOpen = true }.padding(start = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // Draws three lines at quarter heights; in a 22dp box they sit at 5.5, 11 and
                // 16.5dp.
                Canvas(modifier = Modifier.size(22.dp)) {
                    val w = size.width
                    for (k in 1..3) {
                        val y = size.height * k / 4
                        drawLine(Palette.text, Offset(0f, y), Offset(w, y), strokeWidth = 2.dp.toPx())
                    }
                }
            }
        }

        // 相册面板：弹窗列出相册，点选切换
        if (albumOpen) {
            // The confirm slot only holds a cancel text that closes the dialog.
            AlertDialog(
                onDismissRequest = { albumOpen = false },
                confirmButton = {
                    Text("取消", fontSize = 15.sp, modifier = Modifier
                        .clickable { albumOpen = false }.padding(8.dp))
                },
                title = { Text("选择相册") },
                text = {
                    LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                        // Items are addressed by index into the pair list. A tap sets selAlbum,
                        // which triggers the reload, and closes the dialog in the same click.
                        items(albums.size) { i ->
                            val (id, nm) = albums[i]
                            Text(nm, modifier = Modifier.clickable {
                                selAlbum = id; albumOpen = false
                            })
                        }
                    }
                }
            )
        }

        if (loading) {
            // 加载中
            Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Text(text = "正在读取相册…", color = textGray, fontSize = 14.sp)
            }
        } else if (images.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Text(text = "没有找到照片", color = textGray, fontSize = 14.sp)
            }
        } else {

        // 宫格缩略图
        // weight(1f) lets the grid take the leftover height, which keeps the bottom bar at the
        // bottom. In the loading and empty branches nothing is weighted, so the bar follows right
        // under the message.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxWidth().weight(1f).background(Palette.card),
            contentPadding = PaddingValues(2.dp)
        ) {
            // Items carry no explicit key, so cells are identified by position in the current
            // list.
            items(images) { img ->
                val isSel = selected.contains(img.uri)
                // One-based position in the tap order. With three selected, deselecting the first
                // turns the others' badges from 2 and 3 into 1 and 2.
                val order = if (isSel) selected.indexOf(img.uri) + 1 else 0
                // The cell is square because aspectRatio(1f) makes its height follow the column
                // width.
                Box(
                    modifier = Modifier
                        .aspectRatio(1f).padding(1.dp)
                        .clickable {
                            // 点图片 = 切换选中（单击选中/取消）
                            selected = if (isSel) selected.filterNot { it == img.uri }
                                       else selected + img.uri
                        }
                ) {
                    // 缩略图用 content:// 在 IO 线程加载
                    // Keyed on the URI, so a reused cell reloads when its item changes. A null
                    // stream or any decode exception gives null, which falls through to the
                    // placeholder.
                    val thumb by produceState<Bitmap?>(initialValue = null, img.uri) {
                        // Decoding runs on IO, and the result is written back as the produced
                        // state value.
                        value = withContext(Dispatchers.IO) {
                            runCatching {
                                // The whole stream is decoded with BitmapFactory's default
                                // options, and use closes it afterwards.
                                context.contentResolver.openInputStream(img.uri)?.use {
                                    android.graphics.BitmapFactory.decodeStream(it)
                                }
                            }.getOrNull()
                        }
                    }
                    // The value is copied to a local because a delegated property cannot be
                    // smart-cast after the null check.
                    val bmp = thumb
                    if (bmp != null) {
                        Image(bitmap = bmp.asImageBitmap(), contentDescription = null,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        // Plain placeholder shown while loading, or when decoding gave null.
                        Box(modifier = Modifier.fillMaxSize().background(Palette.cardAlt))
                    }
                    // 选中：绿色序号角标
                    if (isSel) {
                        // Drawn after the image, so the badge and the grey overlay sit on top of
                        // the thumbnail.
                        Box(
                            modifier = Modifier.align(Alignment.TopEnd).padding(2.dp)
                                .clip(RoundedCornerShape(50)).size(20.dp)
                                .background(weChatGreen),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = "$order", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        // 选中蒙灰
                        Box(modifier = Modifier.fillMaxSize().background(Palette.bg.copy(alpha = 0.35f)))
                    }
                }
            }
        }
        }

        // 底栏：预览 | 原图开关 | 发送(N)
        Row(
            modifier = Modifier.fillMaxWidth().background(Palette.card)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 预览（选中后可点）
            Text("预览",
                color = if (selected.isEmpty()) textGray else Palette.text,
                fontSize = 15.sp,
                modifier = Modifier.clickable { if (selected.isNotEmpty()) preview = true }
                    .padding(end = 18.dp))
            // 原图开关
            Row(
                modifier = Modifier.heightIn(min = 44.dp).clickable { origin = !origin }
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A ring whose colour follows origin acts as a radio-style indicator.
                Box(
                    modifier = Modifier.size(18.dp).clip(CircleShape)
                        .border(1.5.dp, if (origin) weChatGreen else textGray, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The filled inner dot appears only while origin is on.
                    if (origin) Box(modifier = Modifier.size(10.dp).clip(CircleShape)
                        .background(weChatGreen))
                }
                Spacer(modifier = Modifier.width(6.dp))
                Text("原图", fontSize = 14.sp, color = Palette.text)
            }
            // This spacer absorbs the free width, pushing the send button to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            // 发送(N)胶囊（绿底白字，选中才亮）
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (selected.isEmpty()) Palette.cardAlt else weChatGreen)
                    .clickable(enabled = selected.isNotEmpty()) {
                        // The current selection is captured before onClose, which may remove this
                        // screen.
                        val list = selected
                        onClose()
                        // The receiver gets the list in tap order together with the original-size
                        // flag.
                        onSend(list, origin)
                    }
                    .padding(horizontal = 18.dp, vertical = 9.dp)
            ) {
                // The label shows the count, so two selected images read 发送(2).
                Text(
                    text = if (selected.isEmpty()) "发送" else "发送(${selected.size})",
                    fontSize = 15.sp,
                    color = if (selected.isEmpty()) textGray else Color.White
                )
            }
        }
    }
}
