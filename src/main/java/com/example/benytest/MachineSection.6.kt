package com.example.benytest

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun clearEditIdButton(editId: MutableState<String>) {
    TextButton({ clearEditId(editId) }) { Text("Abbrechen") }
}

private fun clearEditId(editId: MutableState<String>) {
    editId.setEditId("")
}

private fun dismissPauseAllDialog(pauseAllDialog: MutableState<Boolean>) {
    pauseAllDialog.setPauseAllDialog(false)
}

@Composable
private fun pauseMinutesFields(valid: Boolean, pauseMinutes: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Gilt für laufende Maschinen. Bereits pausierte Maschinen bleiben unverändert.", fontSize = 16.sp)
        OutlinedTextField(
            pauseMinutes.getPauseMinutes(),
            { pauseMinutes.onPauseMinutesChanged(it) },
            label = { Text("Minuten bis Fortsetzung") },
            isError = !valid,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        // The first matching branch wins: an invalid entry shows the range hint before the blank
        // case is tested.
        Text(
            when {
                !valid -> "Bitte 1–10080 Minuten eingeben."
                pauseMinutes.getPauseMinutes().isBlank() -> "Bis zum manuellen Fortsetzen."
                else -> "Danach automatisch fortsetzen. Leer lassen: unbegrenzte Pause."
            },
            color = getDim(),
            fontSize = 15.sp
        )
    }
}

// Accepts only inputs of at most five digits; anything else is ignored.
private fun MutableState<String>.onPauseMinutesChanged(value: String) {
    // Five digits allow values up to 99999, so the 1–10080 range (10080 minutes is 7 days) is
    // still checked by valid, not here.
    if (value.length <= 5 && value.all { it.isDigit() }) setPauseMinutes(value)
}

@Composable
private fun pauseAllConfirmButton(
    visibleRecords: List<MachineRecord>,
    reminder: RollReminder,
    preview: Boolean,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
    pauseMinutes: MutableState<String>,
    enteredMinutes: Int?,
    pauseAllDialog: MutableState<Boolean>,
    valid: Boolean
) {
    // The button stays disabled while the entered minutes are invalid, so confirmPauseAll never
    // runs with an out-of-range value.
    TextButton({
        confirmPauseAll(
            visibleRecords,
            enteredMinutes,
            pauseMinutes,
            reminder,
            preview,
            store,
            records,
            now,
            notificationAllowed,
            exactAllowed,
            notice,
            pauseAllDialog
        )
    }, enabled = valid) { Text("Pausieren") }
}

private fun confirmPauseAll(
    visibleRecords: List<MachineRecord>,
    enteredMinutes: Int?,
    pauseMinutes: MutableState<String>,
    reminder: RollReminder,
    preview: Boolean,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
    pauseAllDialog: MutableState<Boolean>
) {
    // Only machines that are running now and in state "ACTIVE" are paused, so machines already
    // paused keep their own resume time, as the dialog text promises.
    val ids = ReminderRules.runningMachines(visibleRecords, System.currentTimeMillis())
        .filter { it.state == "ACTIVE" }
        .map { it.id }
        .toSet()
    // Blank minutes mean an unlimited pause.
    pauseMachines(
        reminder,
        preview,
        store,
        records,
        now,
        notificationAllowed,
        exactAllowed,
        notice,
        ids,
        pauseMinutes.getPauseMinutes().takeIf { it.isNotBlank() }?.let { enteredMinutes }
    )
    // The dialog closes only after pauseMachines returns, so the saved records and notice are
    // updated before it disappears.
    pauseAllDialog.setPauseAllDialog(false)
}

@Composable
private fun cancelPauseAllButton(pauseAllDialog: MutableState<Boolean>) {
    TextButton({ dismissPauseAllDialog(pauseAllDialog) }) { Text("Abbrechen") }
}

private fun closeExactDialog(exactDialog: MutableState<Boolean>) {
    exactDialog.setExactDialog(false)
}

@Composable
private fun exactSettingsButton(exactDialog: MutableState<Boolean>, context: Context, notice: MutableState<String>) {
    TextButton({ openExactAlarmSettings(context, exactDialog, notice) }) { Text("Einstellungen öffnen") }
}

private fun openExactAlarmSettings(context: Context, exactDialog: MutableState<Boolean>, notice: MutableState<String>) {
    // The dialog is closed even when no settings screen can be opened, so it never stays stuck.
    exactDialog.setExactDialog(false)
    // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from Android 12 (API 31); on older versions
    // nothing is launched.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.launchSettings(
            notice,
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
        )
    }
}
