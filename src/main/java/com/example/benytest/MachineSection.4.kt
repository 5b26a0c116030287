package com.example.benytest

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bundles the state holders the refresh needs so callers pass one handler for dismissing a
 * finished entry.
 */
private fun dismissFinishedRecord(
    store: MachineStore,
    record: MachineRecord,
    preview: Boolean,
    reminder: RollReminder,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    try {
        // The record is removed first and the list reloaded after, so the screen never shows an
        // entry the store no longer holds; any failure in either step becomes a user notice
        // instead of a crash.
        store.dismissFinished(record.id)
        refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
    } catch (e: Exception) {
        setNotice(notice, "Eintrag konnte nicht entfernt werden.")
    }
}

private fun onRequestNotifications(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notificationAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
) = requestNotifications(context, permissionLauncher, notificationAllowed, notice)

private fun onOpenExactDialog(exactDialog: MutableState<Boolean>) = setExactDialog(exactDialog, true)

@Composable
private fun MachineAssignContent(
    calculation: MachineCalculation,
    visibleRecords: List<MachineRecord>,
    selected: MutableIntState,
) {
    // Height is capped at 420 dp and scrolls beyond that, so a long machine list cannot push the
    // dialog buttons off screen.
    Column(
        modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Rollenende: ${timeText(calculation.endAt)}", fontSize = 16.sp)
        // Chips are laid out four per row, each weighted equally so columns line up across rows.
        machineNumbers.chunked(4).forEach { rowNumbers ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowNumbers.forEach { number ->
                    val onClick = remember(selected, number) { { setSelectedMachine(selected, number) } }
                    FilterChip(
                        selected = selectedMachine(selected) == number,
                        onClick = onClick,
                        modifier = Modifier.weight(1f),
                        label = { Text(number.toString(), fontSize = 16.sp) },
                    )
                }
                // Pad a short last row so every chip keeps the same width.
                repeat(4 - rowNumbers.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // Warns that choosing a machine already in the list replaces its entry rather than adding
        // a second one.
        Text(
            text = if (visibleRecords.any { it.machine == selectedMachine(selected) }) {
                "Ersetzt den bisherigen Eintrag für Bahn ${selectedMachine(selected)}."
            } else {
                "Alarm: 15 min vorher."
            },
            color = getDim(),
            fontSize = 15.sp,
        )
        // The 15-minute window matches the alarm lead time named in the hint above; when the roll
        // ends within it, no lead time is left, so the reminder fires at once.
        if (calculation.endAt - System.currentTimeMillis() <= 15 * 60_000L) {
            Text("Unter 15 min: sofortige Erinnerung.", color = getAccent(), fontSize = 15.sp)
        }
    }
}

@Composable
private fun AssignConfirmButton(
    selected: MutableIntState,
    calculation: MachineCalculation,
    store: MachineStore,
    reminder: RollReminder,
    onAssignDismiss: () -> Unit,
    notice: MutableState<String>,
    preview: Boolean,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    exactDialog: MutableState<Boolean>,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
) {
    // The lambda is kept across recompositions while its keys stay equal; records, now,
    // notificationAllowed and exactAllowed are state holders read at click time, so they need not
    // be keys.
    val onClick = remember(selected, calculation, store, reminder, onAssignDismiss, notice, preview, context, permissionLauncher, exactDialog) { { assignReminder(calculation, store, reminder, onAssignDismiss, selected, notice, preview, records, now, notificationAllowed, exactAllowed, context, permissionLauncher, exactDialog) } }
    TextButton(onClick = onClick) { Text("Zuweisen") }
}
