package com.dalvanix.jialian

import androidx.activity.ComponentActivity

// Stands in for the full-screen image/video viewer until issue 05 writes it.
class ViewerActivity : ComponentActivity()
