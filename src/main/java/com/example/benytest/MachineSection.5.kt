package com.example.benytest

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

// Save and restart helpers, plus the composables for the restart dialog content and its buttons.
// Helpers used here and declared elsewhere in this file:
//   val dim: Color @Composable get()
//   private val accent: Color @Composable get()
//   private fun timeText(time: Long): String
//   private fun readNow(now: MutableLongState): Long
//   private fun readSelected(selected: MutableIntState): Int
//   private fun setNotice(notice: MutableState<String>, s: String)
//   private fun setExactDialog(exactDialog: MutableState<Boolean>, z: Boolean)
//   private fun setRestartId(restartId: MutableState<String>, s: String)
//   private fun readRestartD2(restartD2: MutableState<String>): String
//   private fun setRestartD2(restartD2: MutableState<String>, s: String)
//   private fun readRestartError(restartError: MutableState<String>): String
//   private fun setRestartError(restartError: MutableState<String>, s: String)
//   private fun isNotificationAllowed(notificationAllowed: MutableState<Boolean>): Boolean
//   private fun isExactAllowed(exactAllowed: MutableState<Boolean>): Boolean
//   private fun requestNotifications(context: Context, permissionLauncher: ManagedActivityResultLauncher<String, Boolean>, notificationAllowed: MutableState<Boolean>, notice: MutableState<String>)
//   refresh, confirmRestart
private fun saveAssignment(
    calculation: MachineCalculation,
    store: MachineStore,
    reminder: RollReminder?,
    onAssignDismiss: () -> Unit,
    selectedMachine: MutableIntState,
    notice: MutableState<String>,
    previewMode: Boolean,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAlarmAllowed: MutableState<Boolean>,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showExactAlarmDialog: MutableState<Boolean>
) {
    try {
        val record = MachineRecord(
            id = UUID.randomUUID().toString(),
            machine = readSelected(selectedMachine),
            calculatedAt = calculation.calculatedAt,
            startedAt = System.currentTimeMillis(),
            endAt = calculation.endAt,
            parameters = calculation.parameters,
            result = calculation.result
        )
        store.save(record)
        // Any reminder still set for this machine is cancelled before the refresh, so a replaced
        // roll cannot fire its old reminder.
        reminder?.cancel(readSelected(selectedMachine))
        onAssignDismiss()
        setNotice(notice, "Bahn ${readSelected(selectedMachine)} gespeichert.")
        // Refresh runs after the dismiss and notice so the record list reflects the saved roll; it
        // receives the notice state and may overwrite the saved message.
        refresh(
            previewMode,
            reminder,
            store,
            records,
            now,
            notificationAllowed,
            exactAlarmAllowed,
            notice
        )
        // The end is compared against a fresh clock reading rather than the calculation time, so a
        // roll whose runtime ran out between calculating and saving is still stored but gets no
        // permission prompts; the notice replaces the one set above.
        if (record.endAt <= System.currentTimeMillis()) {
            setNotice(notice, "Gespeichert. Laufzeit bereits abgelaufen.")
            return
        }

        // Notification permission is asked first; the exact-alarm dialog waits until notifications
        // are allowed, so at most one prompt appears per save.
        if (!isNotificationAllowed(notificationAllowed)) {
            requestNotifications(
                context,
                notificationPermissionLauncher,
                notificationAllowed,
                notice
            )
        } else if (!isExactAllowed(exactAlarmAllowed) &&
            record.endAt - System.currentTimeMillis() > 15 * 60_000L
        ) {
            setExactDialog(showExactAlarmDialog, true)
        }
    } catch (_: Exception) {
        setNotice(notice, "Speichern fehlgeschlagen. Bitte erneut versuchen.")
    }
}

@Composable
private fun assignDismissButton(onAssignDismiss: () -> Unit) {
    TextButton(onClick = onAssignDismiss) { Text("Abbrechen") }
}

private fun clearRestartId(restartId: MutableState<String>) {
    // An empty id is the cleared state for the restart dialog.
    setRestartId(restartId, "")
}

@Composable
private fun resumeTitle(record: MachineRecord) {
    Text("Bahn ${record.machine} fortsetzen")
}

@Composable
private fun restartContent(
    proposal: MachineRecord?,
    restartD2: MutableState<String>,
    restartError: MutableState<String>,
    record: MachineRecord,
    replaceRunning: Boolean,
    now: MutableLongState
) {
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Neues D2 eingeben. Die Laufzeit wird ab dem Start neu berechnet.")
        OutlinedTextField(
            value = readRestartD2(restartD2),
            onValueChange = {
                setRestartD2(restartD2, it)
                setRestartError(restartError, "")
            },
            label = { Text("D2 (cm)") },
            suffix = { Text("cm") },
            isError = readRestartD2(restartD2).isNotBlank() && proposal == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
        if (proposal != null) {
            // Whole minutes remaining from the current tick, truncated toward zero: an end 90
            // seconds away shows 1 min, and an end already past shows zero or a negative value.
            val runtime = (proposal.endAt - readNow(now)) / 60_000L
            Text("Laufzeit: $runtime min", color = accent)
            Text("Ende: ${timeText(proposal.endAt)}")
            Text("Erinnerung: 15 min vor Ende.", color = dim, fontSize = 15.sp)
        } else {
            Text(
                if ((record.inputs ?: MachineInputs.fromParameters(record.parameters)) == null) {
                    "Parameter fehlen. Bitte Laufzeit neu berechnen und speichern."
                } else {
                    "Bitte D2 in cm eingeben."
                },
                color = dim
            )
        }
        if (replaceRunning) {
            Text(
                "Ersetzt die laufende Rolle für Bahn ${record.machine}.",
                color = MaterialTheme.colorScheme.error
            )
        }
        if (readRestartError(restartError).isNotEmpty()) {
            Text(
                readRestartError(restartError),
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

@Composable
private fun restartConfirmButton(
    proposal: MachineRecord?,
    reminder: RollReminder?,
    record: MachineRecord,
    d2: Double?,
    restartId: MutableState<String>,
    previewMode: Boolean,
    store: MachineStore,
    notice: MutableState<String>,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showExactAlarmDialog: MutableState<Boolean>,
    restartError: MutableState<String>,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAlarmAllowed: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            confirmRestart(
                reminder,
                record,
                d2,
                restartId,
                previewMode,
                store,
                records,
                now,
                notificationAllowed,
                exactAlarmAllowed,
                notice,
                context,
                notificationPermissionLauncher,
                showExactAlarmDialog,
                restartError
            )
        },
        enabled = proposal != null
    ) {
        Text("Speichern")
    }
}
