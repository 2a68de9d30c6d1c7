package com.zaltalin.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not one of the tests (surefire's name patterns leave it out): build/run-app.sh runs it to start
 * MainActivity against the stand-in backend and keep a screenshot of the first screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreen() {
        compose.waitUntil(20_000) {
            listOf("User ID", "Blogs").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        val shot = File(System.getProperty("screenshot", "target/first-screen.png"))
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${shot.absolutePath}")
    }
}
