/*
 * Both tests use an empty Compose rule and launch MainActivity through ActivityScenario, so the
 * preferences or the intent are in place before the activity starts. One seeds the "zbv"
 * preferences and reads the five editable fields back. The other posts a reminder through
 * RollReminder and opens the activity with the notification's content intent, first at launch and
 * then through onNewIntent.
 */
package com.example.benytest

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts that begin from what an earlier run left: the stored form, or a notification's intent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class NewStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun storedFormComesBack() {
        // commit writes at once, so the values are stored before launch; mode 1 selects the
        // Laufzeit form.
        app.getSharedPreferences("zbv", Context.MODE_PRIVATE).edit()
            .putInt("mode", 1).putString("core", "76").putString("build", "12")
            .putString("thickness", "40").putString("cycles", "18").putString("feed", "150").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Taktzahl").assertExists()
            val shown = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.EditableText].text }
            // The fields in tree order hold core, build, thickness, cycles and feed.
            assertEquals(listOf("76", "12", "40", "18", "150"), shown)
        }
    }

    @Test fun theReminderNotificationOpensTheMachinesTab() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        // The run ends in 5 minutes, so reconcile posts its notification at once, under id 4, the
        // machine number.
        MachineStore(app).save(MachineRecord("run-4", 4, now, now, now + 300_000, "", ""))
        RollReminder(app).reconcile()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4)
        // savedIntent is the intent the notification's PendingIntent would start.
        val open = shadowOf(notification.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(open).use { scenario ->
            rule.onNodeWithText("Alle stoppen").assertExists()
            // Turning the screen keeps the tab chosen since.
            rule.onNodeWithText("Gewicht").performClick()
            scenario.recreate()
            rule.onNodeWithText("Alle stoppen").assertDoesNotExist()
        }
        // A running app gets the same intent through onNewIntent.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Gewicht").performClick()
            rule.onNodeWithText("Alle stoppen").assertDoesNotExist()
            scenario.onActivity {
                // The new intent copies the current one and adds the notification intent's extras.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(it.intent).putExtras(open))
            }
            rule.onNodeWithText("Alle stoppen").assertExists()
        }
    }
}
