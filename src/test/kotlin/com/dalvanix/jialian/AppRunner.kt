package com.dalvanix.jialian

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/**
 * Starts the app as its users do (MainActivity) against the server address in -Dserver, lets it
 * run for -Dsettle seconds, prints the texts on screen and saves target/screen.png.
 * Run: mvn test -Dtest=AppRunner -Dserver=http://127.0.0.1:8008
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @Test
    fun run() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        System.getProperty("server")?.takeIf { it.isNotBlank() }?.let {
            ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putString("base", it).commit()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val settle = (System.getProperty("settle") ?: "3").toLong()
        for (i in 0 until settle * 10) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(100) }
        println("== screen texts ==")
        Screen.texts(activity).forEach { println(it) }
        val png = File("target/screen.png")
        Screen.png(activity, png)
        println("== screenshot: ${png.absolutePath}")
    }
}
