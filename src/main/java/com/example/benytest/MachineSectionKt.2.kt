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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun restartOnClick(
    reminder: RollReminder?,
    record: MachineRecord,
    d2: Double?,
    restartId: MutableState<String>,
    preview: Boolean,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    exactDialog: MutableState<Boolean>,
    restartError: MutableState<String>
) {
    try {
        // d2!! throws when d2 is null; the catch below turns that into restartError, so a missing
        // value shows the retry message instead of crashing. When reminder is null nothing is
        // restarted, d2 is not checked, and the flow still clears the dialog and refreshes.
        reminder?.restart(record.id, d2!!)
        // The restart id is cleared only after restart returns, so a failed restart keeps the
        // dialog open for a retry.
        setRestartId(restartId, "")
        // Refresh runs before the notice is set, so this success message is assigned after
        // anything refresh writes to notice.
        refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
        notice.value = "Bahn ${record.machine} fortgesetzt."
        // Notification permission is asked first; exact alarms only once notifications are allowed.
        if (!notificationAllowed.value) {
            requestNotifications(context, permissionLauncher, notificationAllowed, notice)
        } else if (!exactAllowed.value) {
            exactDialog.value = true
        }
    } catch (_: Exception) {
        restartError.value = "Fortsetzen fehlgeschlagen. Bitte erneut versuchen."
    }
}

@Composable
private fun restartDismissButton(restartId: MutableState<String>) {
    TextButton(onClick = { clearRestartId(restartId) }) { Text("Später") }
}

private fun clearRestartId(restartId: MutableState<String>) {
    setRestartId(restartId, "")
}

private fun clearEditId(editId: MutableState<String>) {
    setEditId(editId, "")
}

@Composable
private fun proposalTitle(
    record: MachineRecord
) {
    Text("Bahn ${record.machine} ~ D2")
}

@Composable
private fun editContent(
    proposal: MachineRecord?,
    editD2: MutableState<String>,
    editError: MutableState<String>,
    record: MachineRecord,
    now: MutableLongState,
) {
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Aktuelle Wickeldicke eingeben. Restzeit wird ab jetzt neu berechnet.",
            fontSize = 16.sp,
        )
        OutlinedTextField(
            value = editD2.value,
            onValueChange = { onD2Changed(editD2, editError, it) },
            label = { Text("Wickeldicke (mm)") },
            suffix = { Text("mm") },
            isError = editD2.value.isNotBlank() && proposal == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        if (proposal != null) {
            Text(
                "Restzeit: ${ReminderRules.remainingMs(proposal, nowValue(now)) / 60_000L} min",
                color = Accent,
            )
            Text(
                if (proposal.state == "PAUSED" && proposal.pauseUntil == 0L) {
                    "Pause bleibt aktiv."
                } else {
                    "Neues Ende: ${timeText(ReminderRules.projectedEnd(proposal, nowValue(now)))}"
                },
            )
            Text(
                "Erinnerung: 15 Minuten vor dem neuen Ende.",
                color = Dim,
                fontSize = 15.sp,
            )
        } else {
            // The missing-parameters text is shown when neither stored inputs nor inputs rebuilt
            // from the parameters exist; otherwise the D2 value itself is taken as invalid.
            val invalidText = if ((record.inputs ?: MachineInputs.fromParameters(record.parameters)) == null) {
                "Parameter fehlen. Bitte Laufzeit neu berechnen und speichern."
            } else {
                "Bitte einen gültigen D2-Wert größer als 0 eingeben."
            }
            Text(invalidText, color = Dim, fontSize = 15.sp)
        }
        if (editErrorValue(editError).isNotEmpty()) {
            Text(editErrorValue(editError), color = MaterialTheme.colorScheme.error)
        }
    }
}

private fun onD2Changed(
    editD2: MutableState<String>,
    editError: MutableState<String>,
    it: String
) {
    setEditD2(editD2, it)
    // Any typing clears an earlier save error so a stale message does not stick to a new value.
    setEditError(editError, "")
}

@Composable
private fun saveButton(
    proposal: MachineRecord?,
    reminder: RollReminder?,
    record: MachineRecord,
    d2: Double?,
    editId: MutableState<String>,
    preview: Boolean,
    store: MachineStore,
    notice: MutableState<String>,
    editError: MutableState<String>,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            saveOnClick(
                reminder = reminder,
                record = record,
                d2 = d2,
                editId = editId,
                preview = preview,
                store = store,
                records = records,
                now = now,
                notificationAllowed = notificationAllowed,
                exactAllowed = exactAllowed,
                notice = notice,
                editError = editError
            )
        },
        enabled = proposal != null,
    ) { Text("Speichern") }
}

private fun saveOnClick(
    reminder: RollReminder?,
    record: MachineRecord,
    d2: Double?,
    editId: MutableState<String>,
    preview: Boolean,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
    editError: MutableState<String>
) {
    try {
        // Same pattern as restart: a null d2 throws here and ends up in editError, and the edit
        // dialog stays open because editId is cleared only on success.
        reminder?.editD2(record.id, d2!!)
        setEditId(editId, "")
        // Refresh runs before the notice is set, so this success message is assigned after
        // anything refresh writes to notice.
        refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
        notice.value = "D2 aktualisiert ~ Erinnerung neu geplant."
    } catch (_: Exception) {
        setEditError(editError, "Änderung konnte nicht gespeichert werden. Bitte erneut versuchen.")
    }
}
