package com.example.benytest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

// Reloads the records and permission state; does nothing in preview mode.
private fun refresh(
    previewOnly: Boolean,
    reminder: RollReminder?,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>
) {
    if (previewOnly) return
    // Prefers the reminder's reconciled list so stored records and scheduled reminders agree;
    // falls back to the raw stored list when there is no reminder.
    records.value = reminder?.reconcile(store) ?: store.load()
    // Stamped after loading so elapsed times are measured against the freshly loaded records.
    now.longValue = System.currentTimeMillis()
    // A null reminder counts as not allowed, since null == true is false.
    notificationAllowed.value = reminder?.canNotify() == true
    exactAllowed.value = reminder?.canScheduleExact() == true
    // Clears any earlier failure notice once a reload succeeds.
    notice.value = ""
}

// Stops the record and its reminder, then reloads; a failure is shown as a notice.
@Composable private fun StopReminderButton(store: MachineStore, record: MachineRecord, reminder: RollReminder?, stopId: MutableState<String>, preview: Boolean, notice: MutableState<String>, records: MutableState<List<MachineRecord>>, now: MutableLongState, notificationAllowed: MutableState<Boolean>, exactAllowed: MutableState<Boolean>) {
    // Order matters: the record is stopped in the store before its reminder is cancelled, and the
    // stop id is cleared only after both succeed, so a failure keeps the selection and shows the
    // notice instead.
    TextButton({ try { store.stop(record.id); reminder?.cancel(record.machine); stopId.setStopId(""); refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice) } catch (_: Exception) { notice.setNotice("Die Erinnerung konnte nicht gestoppt werden.") } }) {}
}
@Composable private fun ClearStopButton(stopId: MutableState<String>) = TextButton({ stopId.setStopId("") }) {}

private fun MutableState<String>.setStopId(value: String) { this.value = value }
private fun MutableState<String>.setNotice(value: String) { this.value = value }

@Preview(showBackground = true)
@Composable
private fun MachineAssignmentPreview() {
    MaterialTheme(colorScheme = darkColorScheme(primary = getAccent())) {}
}

@Preview(showBackground = true)
@Composable
private fun MachinePausePreview() {
    val start = System.currentTimeMillis()
    // Start plus 40 minutes: 40 * 60_000 ms = 2,400,000 ms.
    val active = MachineRecord("preview-1", 1, start, start, start + 40 * 60_000L, "PET", "40 min")
    // Copies the active record under a new id and machine 12, then pauses it at the same start
    // time with 15.
    val paused = ReminderRules.pause(active.copy("preview-12", 12), start, 15)
    MaterialTheme(colorScheme = darkColorScheme(primary = getAccent())) {
        Surface(color = LocalZbvPalette.current.bg) {
            Column(
                Modifier.fillMaxSize().background(LocalZbvPalette.current.bg).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Preview records are passed directly, so the list never comes from a store here.
                MachineSection(null, false, {}, dashboard = true, previewRecords = listOf(active, paused))
                AppCredit(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
