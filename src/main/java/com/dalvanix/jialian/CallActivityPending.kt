package com.dalvanix.jialian

import androidx.activity.ComponentActivity

// Stands in for CallActivity.kt (still in pending-files.txt, needs Call and org.webrtc) until issue
// 13 brings it in: SyncService only names the class for the incoming-call notification.
class CallActivity : ComponentActivity()
