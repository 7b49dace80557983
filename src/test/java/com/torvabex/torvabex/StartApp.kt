package com.torvabex.torvabex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start (not a test): starts the stub server, launches MainActivity as a device's
 * launcher does, lets the splash load and hand over to the home screen, lets a second of device
 * time pass, then saves the window as target/screen.png and prints the texts it shows.
 * -Dtablet=true starts it on a large screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        if (System.getProperty("tablet") == "true") RuntimeEnvironment.setQualifiers("+large-land")
        val activity = AppDevice.launchHome()
        println("Conference server: " + AppDevice.server!!.baseUrl)
        // Let the device's clock run so the posted work (the schedule's scroll, the tablet's details) is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as " + png.absolutePath)
        println("The screen shows:")
        AppDevice.screenTexts(activity).forEach { println("  " + it) }
    }
}
