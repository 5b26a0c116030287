/*
 * Seeds MachineStore with runs and has RollReminder.reconcile set their alarms. The tests then
 * drive the machine tab and check the screen, the stored records and Robolectric's scheduled
 * alarms after pausing, editing, stopping, restarting and dismissing. Each test saves its runs
 * with run before calling open, so reconcile and the screen see them. alarmFor finds a machine's
 * alarm by its PendingIntent request code.
 */
package com.example.benytest

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The Maschinen tab, opened as the reminder notification opens it, over runs saved before. */
// No screen-size qualifiers here: with them a text field in a dialog never gets idle
// (robolectric/robolectric#8460); screen nodes are scrolled into view instead.
@RunWith(RobolectricTestRunner::class)
class MachinesTabTest {
    /**
     * open starts the activity through ActivityScenario with an intent, so the rule only gives
     * access to Compose.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = MachineStore(app)
    /**
     * A getter, so each read takes the shadow of the current AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * One fixed set of form values for every saved run; its parameters text is what the details
     * view must show.
     */
    private val inputs = MachineInputs(90.0, 10.0, 300.0, 20.0, 200.0)
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Saves a run for a machine that starts now and ends minutesLeft from now; a negative value
     * gives a run that has already ended. The id is "run-" plus the machine number.
     */
    private fun run(machine: Int, minutesLeft: Long): MachineRecord {
        val now = System.currentTimeMillis()
        val record = MachineRecord("run-$machine", machine, now, now, now + minutesLeft * 60_000, inputs.parameters(), "", inputs = inputs)
        store.save(record)
        return record
    }

    /**
     * Grants notification and exact-alarm rights and reconciles before launch, so alarms exist for
     * the saved runs when the screen opens.
     */
    private fun open() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        RollReminder(app).reconcile()
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("openMachines", true))
    }

    /**
     * single fails unless exactly one stored record has that machine.
     */
    private fun stored(machine: Int) = store.all().single { it.machine == machine }
    /**
     * Matches by request code equal to the machine number; null when that machine has no alarm.
     */
    private fun alarmFor(machine: Int) = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).requestCode == machine }

    /**
     * scenario stays null if a test never called open.
     */
    @After fun close() { scenario?.close() }

    @Test fun withoutRunsNoMachineIsActive() {
        open()
        rule.onNodeWithText("Keine Maschinen aktiv.").assertExists()
    }

    /**
     * The runs end in 20, 40, 90 and 200 minutes. The clickable top row lists machines 5, 2 and 9
     * and leaves out 11. The card for 9 starts off screen, and clicking its top-row entry scrolls
     * to it.
     */
    @Test fun topRowShowsTheThreeSoonestAndScrollsToACard() {
        run(2, 40); run(9, 90); run(5, 20); run(11, 200)
        open()
        for (machine in listOf(5, 2, 9)) rule.onNode(hasText("Bahn $machine") and hasClickAction()).assertExists()
        rule.onNode(hasText("Bahn 11") and hasClickAction()).assertDoesNotExist()
        val card = rule.onNode(hasText("Bahn 9") and !hasClickAction())
        card.assertIsNotDisplayed()
        rule.onNode(hasText("Bahn 9") and hasClickAction()).performClick()
        card.assertIsDisplayed()
    }

    @Test fun cardShowsTheEndAndDetailsShowTheParameters() {
        run(4, 50)
        open()
        // The 50 min left must appear exactly twice in the unmerged tree.
        rule.onAllNodesWithText("50 min", useUnmergedTree = true).assertCountEquals(2)
        rule.onNodeWithText("Ende: ~ ", substring = true).assertExists()
        rule.onNodeWithText("Mit 30 min Pause: ", substring = true).assertExists()
        rule.click("Details")
        rule.onNodeWithText("Rollenende: ", substring = true).assertExists()
        rule.onNodeWithText(inputs.parameters()).assertExists()
    }

    /**
     * Pausing must store PAUSED and remove the alarm. Resuming stores ACTIVE and sets the alarm
     * again LEAD_MS before the stored end.
     */
    @Test fun oneMachinePausesAndResumes() {
        run(3, 60)
        open()
        assertTrue(alarmFor(3) != null)
        rule.click("Pause")
        rule.onNodeWithText("Pause ~ bis zum Fortsetzen").assertExists()
        assertEquals("PAUSED", stored(3).state)
        assertNull(alarmFor(3))
        rule.click("Fortsetzen")
        rule.onNodeWithText("Bahn 3 fortgesetzt").assertExists()
        assertEquals("ACTIVE", stored(3).state)
        assertEquals(stored(3).endAt - ReminderRules.LEAD_MS, alarmFor(3)!!.triggerAtTime)
    }

    @Test fun allMachinesPauseForGivenMinutesAndResume() {
        run(1, 60); run(6, 80)
        open()
        rule.click("Alle pausieren")
        // With the dialog open the text appears twice; index 1 is the second node.
        rule.onAllNodesWithText("Alle pausieren")[1].assertExists()
        val minutes = rule.onNodeWithText("Minuten bis Fortsetzung")
        // 0 is outside 1–10080, so Pausieren changes nothing and both runs stay ACTIVE.
        minutes.performTextReplacement("0")
        rule.onNodeWithText("Bitte 1–10080 Minuten eingeben.").assertExists()
        rule.onNodeWithText("Pausieren").performClick()
        assertEquals(listOf("ACTIVE", "ACTIVE"), store.all().map { it.state })
        minutes.performTextReplacement("30")
        rule.onNodeWithText("Pausieren").performClick()
        // 30 minutes is accepted: each record is PAUSED with pauseUntil after pausedAt, and both
        // cards show a Pause bis time.
        assertTrue(store.all().all { it.state == "PAUSED" && it.pauseUntil > it.pausedAt })
        rule.onAllNodesWithText("Pause bis: ", substring = true).fetchSemanticsNodes().let { assertEquals(2, it.size) }
        rule.click("Alle fortsetzen")
        assertEquals(listOf("ACTIVE", "ACTIVE"), store.all().map { it.state })
    }

    /**
     * Saving the edit before entering D2 shows the error. A D2 of 5 instead of 10 must move the
     * end earlier and set the alarm again from the new end.
     */
    @Test fun editingD2RecalculatesTheEndFromNow() {
        val before = run(8, 50)
        open()
        rule.click("Ändern")
        rule.onNodeWithText("Speichern").performClick()
        rule.onNodeWithText("Bitte einen gültigen Wert eingeben.").assertExists()
        rule.onNodeWithText("D2").performTextReplacement("5")
        rule.onNodeWithText("Speichern").performClick()
        rule.onNodeWithText("Bahn 8 aktualisiert").assertExists()
        val after = stored(8)
        assertEquals(5.0, after.inputs!!.buildCm, 0.0)
        assertTrue(after.endAt < before.endAt)
        assertEquals(after.endAt - ReminderRules.LEAD_MS, alarmFor(8)!!.triggerAtTime)
    }

    @Test fun machinesStopAfterConfirming() {
        run(2, 60); run(7, 60)
        open()
        // The first Stoppen node belongs to machine 2's card; it is scrolled into view before the
        // click.
        rule.onAllNodesWithText("Stoppen")[0].performScrollTo().performClick()
        rule.onNodeWithText("Bahn 2 wirklich stoppen?").assertExists()
        // Once the dialog is open, its confirm button is the last Stoppen node.
        rule.onAllNodesWithText("Stoppen").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        assertEquals("STOPPED", stored(2).state)
        assertNull(alarmFor(2))
        rule.click("Alle stoppen")
        rule.onNodeWithText("Alle stoppen?").assertExists()
        rule.onAllNodesWithText("Stoppen").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        assertEquals("STOPPED", stored(7).state)
        // After every machine is stopped, no alarm is left.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // After 6 s on the Compose clock, the "Alle Bahnen gestoppt" message must no longer be
        // shown.
        rule.mainClock.advanceTimeBy(6_000)
        rule.onNodeWithText("Alle Bahnen gestoppt").assertDoesNotExist()
    }

    @Test fun finishedRunsRestartOrAreDismissed() {
        // Runs that ended 5 minutes and 1 minute ago must both show as Beendet.
        run(10, -5); run(12, -1)
        open()
        rule.onAllNodesWithText("Beendet").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        // The first Neu starten restarts machine 10; the new D2 gives it a fresh end in the
        // future.
        rule.onAllNodesWithText("Neu starten")[0].performScrollTo().performClick()
        rule.onNodeWithText("D2").performTextReplacement("10")
        rule.onNodeWithText("Starten").performClick()
        assertEquals("ACTIVE", stored(10).state)
        assertTrue(stored(10).endAt > System.currentTimeMillis())
        // The one ✓ left dismisses machine 12's finished run, so only 10 remains.
        rule.onNodeWithText("✓").performScrollTo().performClick()
        assertEquals(listOf(10), store.all().map { it.machine })
    }
}
