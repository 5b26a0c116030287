package com.example.benytest

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host: sets MainActivity going under Robolectric, prints the texts of its
 * first screen and writes a picture of it to target/screenshots/main.png. Not a test (the test run
 * skips it); run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class AppStart {
    /**
     * The rule launches MainActivity before start() runs.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        // Walks the unmerged tree depth first. It takes each node's plain text, edited text and
        // content descriptions before its children's.
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
                node.children.flatMap(::texts)
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.forEach(::println)
        val root = rule.activity.window.decorView
        // The bitmap is sized from the decor view, so the 400×900 dp qualifier sets the picture's
        // size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing runs once the UI is idle, so the picture shows the settled first screen.
        rule.runOnIdle { root.draw(Canvas(bitmap)) }
        // The relative path resolves against the working directory of the run. mkdirs creates the
        // folder the first time.
        val file = File("target/screenshots/main.png").apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality value 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
