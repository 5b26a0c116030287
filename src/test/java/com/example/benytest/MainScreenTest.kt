/*
 * Launches MainActivity with default screen settings and checks that the mode labels, the D1 and
 * D2 field labels and Berechnen exist.
 */
package com.example.benytest

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheMainScreen() {
        for (text in listOf("Gewicht", "Laufzeit", "Maschinen", "Hülse D1", "Wickeldicke D2", "Berechnen")) {
            rule.onNodeWithText(text).assertExists()
        }
        // assertIsDisplayed, unlike assertExists, also needs the node to lie on the visible
        // screen.
        rule.onNodeWithContentDescription("D1: Hülsendurchmesser", substring = true).assertIsDisplayed()
    }
}
