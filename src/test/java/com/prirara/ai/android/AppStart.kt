package com.prirara.ai.android

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host, Robolectric: starts the backend stand-in, launches App and
 * MainActivity as the manifest declares them, lets the main looper run until the screen settles,
 * saves a picture of the screen and prints the texts on it. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
class AppStart {
    @Test
    fun start() {
        println("backend stand-in: " + Backend.url)
        val controller = launchMain()
        settle()
        val activity = controller.get()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("screen.png", "target/screen.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
        println("texts on screen:")
        activity.texts().forEach { println("  $it") }
        controller.pause().stop().destroy()
    }
}
