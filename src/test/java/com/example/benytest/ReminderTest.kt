/*
 * Covers assigning a computed run to a machine and everything that follows. The stored
 * MachineRecord, the alarm LEAD_MS before its end and an immediate notification for short runs are
 * checked. The permission and exact-alarm prompts, the alarm receiver and the boot broadcast are
 * tested too. Tests that call allowReminders before assigning get an exact alarm; the others check
 * the fallbacks.
 */
package com.example.benytest

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ReminderTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Grants both rights the reminder path checks: posting notifications and scheduling exact
     * alarms.
     */
    private fun allowReminders() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @Test fun assigningARunStoresItAndSetsItsAlarm() {
        allowReminders()
        rule.calculateRunForMachine("90", "10", "300", "20", "200")
        rule.onNodeWithText("Bahn zuweisen").assertExists()
        rule.onNodeWithText("Rollenende: ", substring = true).assertExists()
        // "3" picks machine 3 in the assign dialog.
        rule.click("3")
        rule.onNodeWithText("Zuweisen").performClick()
        rule.onNodeWithText("Bahn 3 gespeichert.").assertExists()
        val record = MachineStore(app).all().single()
        assertEquals(3, record.machine)
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm fires LEAD_MS before the run's end, with an exact window.
        assertEquals(record.endAt - ReminderRules.LEAD_MS, alarm.triggerAtTime)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        rule.click("Maschinen")
        // On the Maschinen tab, "Bahn 3" must appear twice in the unmerged tree.
        rule.onAllNodesWithText("Bahn 3", useUnmergedTree = true).assertCountEquals(2)
    }

    /**
     * A plain Berechnen in Laufzeit mode shows the run time but no dialog for assigning a machine.
     */
    @Test fun withoutSavingNoMachineIsAsked() {
        allowReminders()
        rule.click("Laufzeit")
        rule.fill("90", "10", "300", "20", "200")
        rule.click("Berechnen")
        rule.onNodeWithText("50 min").assertExists()
        rule.onNodeWithText("Bahn zuweisen").assertDoesNotExist()
    }

    /**
     * Assigning machine 3 again warns that its entry is replaced; the store then holds a single
     * record with a new id.
     */
    @Test fun choosingABusyMachineReplacesItsRun() {
        allowReminders()
        rule.calculateRunForMachine("90", "10", "300", "20", "200")
        rule.click("3")
        rule.onNodeWithText("Zuweisen").performClick()
        val first = MachineStore(app).all().single()
        rule.click("Berechnen")
        rule.click("3")
        rule.onNodeWithText("Ersetzt den bisherigen Eintrag für Bahn 3.").assertExists()
        rule.onNodeWithText("Zuweisen").performClick()
        assertTrue(MachineStore(app).all().single().id != first.id)
    }

    /**
     * A D2 of 1 gives a run of about one minute, shorter than the reminder lead. The notification
     * is posted at once under the machine number, and notifiedAt is set.
     */
    @Test fun aRunEndingWithinFifteenMinutesIsNotifiedAtOnce() {
        allowReminders()
        rule.calculateRunForMachine("90", "1", "300", "100", "200")
        rule.click("5")
        rule.onNodeWithText("Zuweisen").performClick()
        val notification = notifications.getNotification(5)
        assertEquals("Maschine 5 ~ Folienwechsel", notification.extras.getString("android.title"))
        assertEquals("Folie endet in ca. 1 Minuten.", notification.extras.getString("android.text"))
        assertEquals(RollReminder.CHANNEL, notification.channelId)
        assertTrue(MachineStore(app).all().single().notifiedAt > 0)
    }

    @Test fun withoutNotificationPermissionItIsAskedForThenTheSettingsOpen() {
        rule.calculateRunForMachine("90", "10", "300", "20", "200")
        // Without the permission, the first Zuweisen asks for POST_NOTIFICATIONS and sets no
        // alarm.
        rule.onNodeWithText("Zuweisen").performClick()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        assertNull(alarms.peekNextScheduledAlarm())
        // Asked once already and no rationale: the app's notification settings open instead.
        rule.click("Berechnen")
        rule.onNodeWithText("Zuweisen").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    /**
     * With notifications allowed but no exact alarms, an alarm with a heuristic window is still
     * set, and a dialog offers the exact-alarm settings.
     */
    @Test fun withoutExactAlarmsTheSettingsDialogIsOffered() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.calculateRunForMachine("90", "10", "300", "20", "200")
        rule.onNodeWithText("Zuweisen").performClick()
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.peekNextScheduledAlarm()!!.windowLengthMs)
        rule.onNodeWithText("Genaue Alarme").assertExists()
        rule.onNodeWithText("Öffnen").performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test fun theAlarmPostsTheReminderOnlyForTheCurrentRecord() {
        allowReminders()
        val now = System.currentTimeMillis()
        // The end lies LEAD_MS plus 1.5 s ahead, so the alarm triggers about 1.5 s from now.
        val record = MachineRecord("run-7", 7, now, now, now + ReminderRules.LEAD_MS + 1_500, "", "")
        MachineStore(app).save(record)
        RollReminder(app).reconcile()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // An alarm for a record that was replaced does nothing.
        app.sendBroadcast(Intent(app, RollAlarmReceiver::class.java).putExtra("machine", 7).putExtra("recordId", "replaced"))
        // Idling the main looper delivers the broadcast to the receiver before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.size())
        // Sleeps until 50 ms past the trigger time, so the current time has passed it when the
        // alarm fires.
        Thread.sleep(alarm.triggerAtTime - System.currentTimeMillis() + 50)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val notification = notifications.getNotification(7)
        assertEquals("Maschine 7 ~ Folienwechsel", notification.extras.getString("android.title"))
        // At the trigger, LEAD_MS of the run remains, shown as 15 minutes.
        assertEquals("Folie endet in ca. 15 Minuten.", notification.extras.getString("android.text"))
        assertTrue(MachineStore(app).all().single().notifiedAt > 0)
    }

    /**
     * The record is saved without reconcile, so there is no alarm until the boot broadcast reaches
     * the app. The boot broadcast then sets it LEAD_MS before the end.
     */
    @Test fun bootRestoresTheAlarms() {
        allowReminders()
        val now = System.currentTimeMillis()
        MachineStore(app).save(MachineRecord("run-2", 2, now, now, now + 3_600_000, "", ""))
        assertNull(alarms.peekNextScheduledAlarm())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(now + 3_600_000 - ReminderRules.LEAD_MS, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }
}
