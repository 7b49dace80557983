package com.torvabex.torvabex

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start (not a test): starts the stub server, launches MainActivity as a device's
 * launcher does, lets the splash load and hand over to the home screen, then saves the window as
 * target/screen.png and prints the texts it shows. -Dtablet=true starts it on a large screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        if (System.getProperty("tablet") == "true") RuntimeEnvironment.setQualifiers("+large-land")
        val activity = AppDevice.launchHome()
        println("Conference server: " + AppDevice.server!!.baseUrl)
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
