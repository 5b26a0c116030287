/*
 * Drives MainActivity's calculator under Robolectric on a 400×1000 dp screen. Each test fills the
 * form, taps Berechnen and checks the German result texts, then covers the error handling for bad
 * input and the fields each mode shows. The last test checks which form values survive leaving the
 * app, as stored in SharedPreferences "zbv".
 */
package com.example.benytest

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class CalculatorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the same preferences file the activity writes its form to, so tests can check what was
     * saved.
     */
    private fun prefs() = rule.activity.getSharedPreferences("zbv", Context.MODE_PRIVATE)

    /**
     * The first screen is the weight form; with PET chosen these values must give 39 kg and a
     * length of 198,9 m.
     */
    @Test fun weightOfAPetRoll() {
        rule.fill("90", "10", "500", "300")
        rule.onNodeWithText("PET").performClick()
        rule.click("Berechnen")
        rule.onNodeWithText("GEWICHT").assertExists()
        rule.onNodeWithText("39 kg").assertExists()
        rule.onNodeWithText("198,9 m Folie").assertExists()
    }

    /**
     * Laufzeit takes five values and shows the run time, an end clock time and an end with a 30
     * min pause, plus the same 198,9 m length as the weight test.
     */
    @Test fun runTimeWithEndAndPause() {
        rule.onNodeWithText("Laufzeit").performClick()
        rule.fill("90", "10", "300", "20", "200")
        rule.click("Berechnen")
        rule.onNodeWithText("LAUFZEIT").assertExists()
        rule.onNodeWithText("50 min").assertExists()
        // Matched as a substring because the end clock time depends on the current time.
        rule.onNodeWithText("Ende: ", substring = true).assertExists()
        rule.onNodeWithText("Mit 30 min Pause: ", substring = true).assertExists()
        rule.onNodeWithText("198,9 m Folie").assertExists()
    }

    /**
     * The shown run time, 3 Std. 19 min, is 3 × 60 + 19 = 199 minutes, split into hours once past
     * an hour.
     */
    @Test fun longRunTimeIsShownInHoursAndMinutes() {
        rule.onNodeWithText("Laufzeit").performClick()
        rule.fill("90", "10", "300", "10", "100")
        rule.click("Berechnen")
        rule.onNodeWithText("3 Std. 19 min").assertExists()
    }

    /**
     * Each bad value in the second field must show the message, mark that field with error
     * semantics, focus it and show no result. The loop tries blank, zero and non-numeric input.
     */
    @Test fun invalidFieldsAreMarkedAndFocused() {
        val message = "Bitte einen Wert größer als 0 eingeben."
        val isError = SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)
        for (bad in listOf("", "0", "abc")) {
            rule.fill("90", bad, "500", "300")
            rule.click("Berechnen")
            rule.onNodeWithText(message).assertExists()
            // Index 1 is the second editable node in tree order, the one given the bad value.
            rule.onAllNodes(hasSetTextAction())[1].assert(isError).assertIsFocused()
            rule.onNodeWithText("GEWICHT").assertDoesNotExist()
        }
        // Any edit clears the message; a comma is a decimal separator.
        rule.fill("90", "10,0", "500", "300")
        rule.onNodeWithText(message).assertDoesNotExist()
        rule.click("Berechnen")
        // With "10,0" read as 10, the result matches the plain "10" case.
        rule.onNodeWithText("198,9 m Folie").assertExists()
    }

    /**
     * A shown result replaces the diagram labelled Maße der Rolle; closing the result brings the
     * diagram back.
     */
    @Test fun closingTheResultBringsBackTheDiagram() {
        rule.fill("90", "10", "500", "300")
        rule.click("Berechnen")
        rule.onNodeWithText("Maße der Rolle").assertDoesNotExist()
        rule.onNodeWithContentDescription("Ergebnis schließen").performClick()
        rule.onNodeWithText("GEWICHT").assertDoesNotExist()
        rule.onNodeWithText("Maße der Rolle").assertExists()
    }

    /**
     * Weight mode shows the material choice and the width field. Laufzeit swaps them for the cycle
     * and feed fields and the save button, and the Maschinen tab has no D1 field.
     */
    @Test fun eachModeShowsItsFields() {
        rule.onNodeWithText("PVC").assertExists()
        rule.onNodeWithText("Folienbreite").assertExists()
        rule.onNodeWithText("Taktzahl").assertDoesNotExist()
        rule.onNodeWithText("Für Maschine speichern").assertDoesNotExist()
        rule.onNodeWithText("Laufzeit").performClick()
        rule.onNodeWithText("PVC").assertDoesNotExist()
        rule.onNodeWithText("Folienbreite").assertDoesNotExist()
        rule.onNodeWithText("Taktzahl").assertExists()
        rule.onNodeWithText("Vorschub").assertExists()
        rule.onNodeWithText("Für Maschine speichern").assertExists()
        rule.onNodeWithText("Maschinen").performClick()
        rule.onNodeWithText("Hülse D1").assertDoesNotExist()
    }

    /**
     * Laufzeit is stored as mode 1 and the build value is stored as typed. After stopping
     * (CREATED) and resuming, D2 is empty on screen and in the preferences, while D1 and feed keep
     * their values.
     */
    @Test fun formIsKeptButD2IsClearedWhenTheAppIsLeft() {
        rule.onNodeWithText("Laufzeit").performClick()
        rule.fill("90", "10", "300", "20", "200")
        rule.waitForIdle()
        // getInt defaults to 0 here, so 1 can only come from a stored value.
        assertEquals(1, prefs().getInt("mode", 0))
        assertEquals("10", prefs().getString("build", null))
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        // The second editable field holds D2; reading EditableText fails if the node lacks that
        // key.
        assertEquals("", rule.onAllNodes(hasSetTextAction())[1].fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        assertEquals("", prefs().getString("build", null))
        assertEquals("90", prefs().getString("core", null))
        assertEquals("200", prefs().getString("feed", null))
    }
}
