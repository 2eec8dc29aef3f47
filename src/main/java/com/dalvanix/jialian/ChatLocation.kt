/*
 * Drives the location options from the attachment panel. A three-row chooser raised by showLoc
 * leads to one of two picking screens that send the chosen point to the room, or to the live-share
 * screen. Each screen is gated by its own remembered flag, and a pick clears that flag before the
 * send is launched in a coroutine. LiveLocationBar polls the room's live-location peers and shows
 * a banner that opens the same live-share screen.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** ＋面板「位置」：选发送位置（全屏选点 / 弹窗选点）或共享实时位置；选点页与实时位置页是全屏弹窗 */
@Composable
fun LocationSheet(roomId: String, showLoc: MutableState<Boolean>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val showLocPicker = remember { mutableStateOf(false) }
    val showMapPick = remember { mutableStateOf(false) }
    val showLiveShare = remember { mutableStateOf(false) }
    // Each row hides the chooser and raises one flag. The first two rows share OpenLocationPicker
    // and differ only in the flag they raise.
    if (showLoc.value) AlertDialog(onDismissRequest = DismissLocationSheet(showLoc), confirmButton = {}, text = {
        Column {
            Text("发送位置", fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = OpenLocationPicker(showLoc, showLocPicker)).padding(12.dp))
            Text("地图选点", fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = OpenLocationPicker(showLoc, showMapPick)).padding(12.dp))
            Text("共享实时位置", fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = OpenLiveShare(showLoc, showLiveShare)).padding(12.dp))
        }
    })
    if (showLocPicker.value) FullDialog({ showLocPicker.value = false }) {
        // The point chosen on this screen is sent unchanged.
        LocationPickerScreen({ showLocPicker.value = false }) { p -> showLocPicker.value = false; scope.launch { sendPickedLocation(ctx, roomId, p) } }
    }
    if (showMapPick.value) {
        // The last known location is read once per opening. When it is null, the picker starts at
        // fixed fallback coordinates.
        val at = remember { Loc.lastKnown(ctx) }
        LocationPickerScreen(at?.latitude ?: 39.908823, at?.longitude ?: 116.39747, { showMapPick.value = false }) { s ->
            showMapPick.value = false; scope.launch { sendPickedLocation(ctx, roomId, LocPoint(s.title, s.address, s.lat, s.lng, 0f)) }
        }
    }
    // Always composed; it shows the live-share screen only while showLiveShare is true.
    LiveShareDialog(roomId, showLiveShare)
}

/**
 * usePlatformDefaultWidth = false lets the content span the whole window instead of the platform's
 * default dialog width.
 */
@Composable
private fun FullDialog(onClose: () -> Unit, content: @Composable () -> Unit) =
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false), content = content)

@Composable
private fun LiveShareDialog(roomId: String, show: MutableState<Boolean>) {
    if (show.value) FullDialog({ show.value = false }) { LiveLocationScreen(roomId) { show.value = false } }
}

/** 会话顶部：对方在共享实时位置时显示横幅，点开实时位置页 */
@Composable
fun LiveLocationBar(roomId: String) {
    val peers = remember { mutableStateOf(listOf<LivePeer>()) }
    val show = remember { mutableStateOf(false) }
    // The poll runs on IO as a child of the effect. It restarts when roomId changes and is
    // cancelled when the bar leaves composition. It writes its results into peers.
    LaunchedEffect(roomId) { launch(Dispatchers.IO) { pollLiveLocations(roomId, peers) } }
    // The banner shows the peer count. It is hidden while the live screen is open and when no one
    // is sharing.
    if (peers.value.isNotEmpty() && !show.value) LiveLocationBanner(peers.value.size) { show.value = true }
    LiveShareDialog(roomId, show)
}
