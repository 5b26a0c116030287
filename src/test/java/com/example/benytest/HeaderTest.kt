/*
 * Checks MainActivity's header under Robolectric: the logo, the title, a clock in HH:mm form and
 * the help button. It also covers the help dialog, a hidden image unlocked by ten quick logo taps,
 * and the theme's text and background colours. Logo taps go through tapLogo, which moves
 * Robolectric's system clock between taps so that tap timing is under the test's control.
 */
package com.example.benytest

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class HeaderTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Advances the clock after each click, so n taps span (n − 1) × gapMs from the first to the
     * last.
     */
    private fun tapLogo(times: Int, gapMs: Long) = repeat(times) {
        rule.onNodeWithContentDescription("Musterfirma – Folienrolle").performClick()
        ShadowSystemClock.advanceBy(Duration.ofMillis(gapMs))
    }

    @Test fun headerShowsLogoTitleClockAndHelp() {
        rule.onNodeWithContentDescription("Musterfirma – Folienrolle").assertExists()
        rule.onNodeWithText("ZBV").assertExists()
        rule.onNodeWithText("Folienrechner").assertExists()
        // matches needs the whole text to be two digits, a colon and two digits.
        val clock = Regex("\\d{2}:\\d{2}")
        rule.onNode(SemanticsMatcher("shows HH:mm") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { clock.matches(it.text) }
        }).assertExists()
        rule.onNodeWithContentDescription("Hilfe").assertExists()
    }

    @Test fun helpDialogOpensAndCloses() {
        rule.onNodeWithContentDescription("Hilfe").performClick()
        rule.onNodeWithText("Hilfe").assertExists()
        rule.onNodeWithText("D1: Außendurchmesser der Hülse in mm.", substring = true).assertExists()
        rule.onNodeWithText("Schließen").performClick()
        rule.onNodeWithText("Hilfe").assertDoesNotExist()
    }

    /**
     * Nine taps 100 ms apart show nothing; the tenth, 900 ms after the first, shows the image.
     */
    @Test fun tenQuickLogoTapsShowTheBunny() {
        tapLogo(9, 100)
        rule.onNodeWithContentDescription("Kleines Kaninchen").assertDoesNotExist()
        tapLogo(1, 100)
        rule.onNodeWithContentDescription("Kleines Kaninchen").assertExists()
    }

    /**
     * Ten taps 600 ms apart span 9 × 600 = 5 400 ms, more than five seconds, so no image appears.
     */
    @Test fun tapsSpreadOverMoreThanFiveSecondsDoNotCount() {
        tapLogo(10, 600)
        rule.onNodeWithContentDescription("Kleines Kaninchen").assertDoesNotExist()
    }

    /**
     * Native graphics mode makes the decor view draw real pixels into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeGivesPaletteBackgroundAndTextColour() {
        val palette = ZbvPalette()
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the label's layout, whose style
        // carries the text colour.
        rule.onNodeWithText("Maße der Rolle").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(palette.text, layouts.single().layoutInput.style.color)
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnIdle { root.draw(Canvas(bitmap)) }
        // A pixel two pixels in from the bottom-left corner must equal the background of a freshly
        // built ZbvPalette, which is the palette ZbvTheme remembers.
        assertEquals(palette.bg.toArgb(), bitmap.getPixel(2, root.height - 2))
    }
}
