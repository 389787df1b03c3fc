/*
 * Launches the app on a fresh install and waits for the onboarding wizard. It then prints every
 * text in the unmerged semantics tree and draws the window's decor view into a PNG under target.
 * NATIVE graphics mode makes Robolectric render real pixels, so the saved image is not blank.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The README's start command: launches the launcher Activity and prints (and saves) its first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppUiTest() {

    /**
     * Collects this node's own texts first, then each child's in order, depth first.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    @Test
    fun aFreshInstallOpensTheOnboardingWizard() {
        val scenario = launchApp()
        waitForText("Get Started")
        compose.onNodeWithTag("onboarding_sample_data_button").assertExists()
        println("First screen shows:\n  " + compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().joinToString("\n  "))
        val shot = File("target/first-screen.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap is sized to the laid-out decor view, and drawing into it captures the
            // frame currently on screen.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${shot.absolutePath}")
    }
}
