/*
 * Builds the Compose controls for machine records: bulk pause and resume buttons, the per-record
 * action row, and the pieces of the D2 edit and restart dialogs. Most buttons only write a record
 * id into a shared MutableState holder (detailsId, restartId, editId, stopId), or set a flag. Some
 * call pauseMachines or resumeMachines directly with a set of ids. The restart and save handlers
 * call the reminder first and clear the dialog id only after that succeeds. They then call refresh
 * with the shared records, clock and permission state, and set a success notice last. An exception
 * shows an error text instead of the notice.
 */
package com.example.benytest

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each button is enabled only while at least one visible record is in the matching state. Pausing
 * does not act at once: it only raises pauseAllDialog for confirmation. Resuming passes the ids of
 * visible PAUSED records only, so records outside visibleRecords are not touched.
 */
@Composable
internal fun FlowRowScope.pauseResumeButtons(
    visibleRecords: List<MachineRecord>,
    pauseAllDialog: MutableState<Boolean>,
    reminder: RollReminder?,
    preview: Boolean,
    store: MachineStore,
    status: MutableState<String>,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    askNotifications: MutableState<Boolean>,
    askExact: MutableState<Boolean>
) {
    RaisedActionButton(
        enabled = visibleRecords.any { it.state == "ACTIVE" },
        raised = true,
        onClick = { pauseAllDialog.value = true }
    ) { Text("Alle pausieren") }
    RaisedActionButton(
        enabled = visibleRecords.any { it.state == "PAUSED" },
        raised = true,
        onClick = {
            resumeMachines(
                reminder,
                preview,
                store,
                records,
                now,
                askNotifications,
                askExact,
                status,
                visibleRecords.filter { it.state == "PAUSED" }.map { it.id }.toSet()
            )
        }
    ) { Text("Alle fortsetzen") }
}

/**
 * Details is always shown. Ended records get only a restart button; other records get a
 * pause/resume toggle and an edit button. Stop depends only on ReminderRules.managed, so it can
 * appear for ended and running records alike.
 */
@Composable
internal fun FlowRowScope.recordButtons(
    detailsId: MutableState<String?>,
    item: MachineRecord,
    ended: Boolean,
    restartId: MutableState<String?>,
    restartD2: MutableState<String>,
    restartError: MutableState<String?>,
    paused: Boolean,
    reminder: RollReminder,
    preview: Boolean,
    store: MachineStore,
    status: MutableState<String>,
    editId: MutableState<String?>,
    editError: MutableState<String?>,
    editD2: MutableState<String>,
    stopId: MutableState<String?>,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    askNotifications: MutableState<Boolean>,
    askExact: MutableState<Boolean>
) {
    RaisedActionButton(
        raised = true,
        compact = true,
        onClick = { detailsId.value = item.id }
    ) { Text("Details") }

    if (ended) {
        // Opening the restart dialog empties restartD2 and restartError, so input or errors from
        // an earlier attempt are not shown again.
        RaisedActionButton(
            raised = true,
            compact = true,
            onClick = {
                restartId.value = item.id
                restartD2.value = ""
                restartError.value = ""
            }
        ) { Text("Neu starten") }
    } else {
        // Colour, icon, label and action all follow `paused`. The call always passes a one-element
        // id set, so only this record changes.
        RaisedActionButton(
            raised = true,
            compact = true,
            accent = if (paused) themedColor(0xFF81C8AB, 0xFF176E57) else accent,
            onClick = { if (paused) resumeMachines(reminder, preview, store, records, now, askNotifications, askExact, status, setOf(item.id)) else pauseMachines(reminder, preview, store, records, now, askNotifications, askExact, status, setOf(item.id)) }
        ) {
            Icon(
                painterResource(if (paused) R.drawable.ic_ui_play else R.drawable.ic_ui_pause),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(5.dp))
            Text(if (paused) "Fortsetzen" else "Pause", fontSize = 15.sp)
        }
        // The edit dialog opens with editError cleared. For example, buildCm 12.0 gives "12" and
        // 12.5 gives "12,5". When neither item.inputs nor MachineInputs.fromParameters yields a
        // value, the field starts empty.
        RaisedActionButton(
            raised = true,
            compact = true,
            onClick = {
                editId.value = item.id
                editError.value = ""
                // Prefill the build length with a decimal comma, dropping a trailing ".0"
                editD2.value = (item.inputs ?: MachineInputs.fromParameters(item.parameters))?.buildCm
                    ?.toString()?.removeSuffix(".0")?.replace('.', ',').orEmpty()
            }
        ) { Text("Bearbeiten") }
    }
    // ReminderRules.managed decides whether Stop is offered; the button only stores the id.
    if (ReminderRules.managed(item)) {
        RaisedActionButton(
            raised = true,
            compact = true,
            onClick = { stopId.value = item.id }
        ) { Text("Stoppen") }
    }
}

/**
 * Steps run in order: restart, clear restartId, refresh, then set the notice. A failure in restart
 * keeps the dialog open. Because the notice is set after refresh, it replaces anything refresh
 * wrote there. If reminder is non-null and d2 is null, `d2!!` throws and ends in the error text.
 */
internal fun restartOnClick(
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
        reminder?.restart(record.id, d2!!)
        setRestartId(restartId, "")
        refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
        notice.value = "Bahn ${record.machine} fortgesetzt."
        // Notification permission is asked first; exact alarms only once notifications are allowed.
        if (!notificationAllowed.value) {
            requestNotifications(context, permissionLauncher, notificationAllowed, notice)
        } else if (!exactAllowed.value) {
            exactDialog.value = true
        }
    } catch (_: Exception) {
        // Exceptions from any step land here, including refresh and the permission request. If the
        // failure comes after setRestartId, restartId is already empty when the error is set.
        restartError.value = "Fortsetzen fehlgeschlagen. Bitte erneut versuchen."
    }
}

/**
 * Dismissing only clears restartId; the record itself is left unchanged.
 */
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

/**
 * The caller supplies `proposal`, a preview of the record with the typed D2 applied; null means no
 * valid preview exists. The column is capped at 420dp and scrolls beyond that.
 */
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
        // The field is marked as an error only when it has text and no proposal, so an empty field
        // is not flagged.
        OutlinedTextField(
            value = editD2.value,
            onValueChange = { onD2Changed(editD2, editError, it) },
            label = { Text("Wickeldicke (cm)") },
            suffix = { Text("cm") },
            isError = editD2.value.isNotBlank() && proposal == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        if (proposal != null) {
            // Integer division rounds the remaining time down to whole minutes. For example,
            // 5_400_000 ms gives 90 min and 119_999 ms gives 1 min.
            Text(
                "Restzeit: ${ReminderRules.remainingMs(proposal, nowValue(now)) / 60_000L} min",
                color = accent,
            )
            // A PAUSED proposal whose pauseUntil is 0 shows no projected end. Any other proposal
            // shows the time from ReminderRules.projectedEnd.
            Text(
                if (proposal.state == "PAUSED" && proposal.pauseUntil == 0L) {
                    "Pause bleibt aktiv."
                } else {
                    "Neues Ende: ${timeText(ReminderRules.projectedEnd(proposal, nowValue(now)))}"
                },
            )
            Text(
                "Erinnerung: 15 Minuten vor dem neuen Ende.",
                color = dim,
                fontSize = 15.sp,
            )
        } else {
            // This picks the cause of the missing proposal. If no inputs can be derived from the
            // record, the parameters are reported as missing. Otherwise the typed D2 text is
            // blamed.
            val invalidText = if ((record.inputs ?: MachineInputs.fromParameters(record.parameters)) == null) {
                "Parameter fehlen. Bitte Laufzeit neu berechnen und speichern."
            } else {
                "Bitte einen gültigen D2-Wert größer als 0 eingeben."
            }
            Text(invalidText, color = dim, fontSize = 15.sp)
        }
        // A save error stays visible until the next keystroke, because onD2Changed clears it.
        if (editErrorValue(editError).isNotEmpty()) {
            Text(editErrorValue(editError), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Every change stores the new text and clears the error, so a failed-save message disappears once
 * the user edits.
 */
private fun onD2Changed(
    editD2: MutableState<String>,
    editError: MutableState<String>,
    it: String
) {
    setEditD2(editD2, it)
    setEditError(editError, "")
}

/**
 * The button can only be clicked while a proposal exists, which ties saving to input that produced
 * a valid preview.
 */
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

/**
 * This follows the same order as restartOnClick, but it never prompts for notification or
 * exact-alarm permission. editId is cleared only after editD2 returns, so a failing edit leaves
 * the dialog open.
 */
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
        reminder?.editD2(record.id, d2!!)
        setEditId(editId, "")
        refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
        notice.value = "D2 aktualisiert ~ Erinnerung neu geplant."
    } catch (_: Exception) {
        // Any exception from editD2, the `d2!!` check or refresh is shown inside the dialog rather
        // than as a notice.
        setEditError(editError, "Änderung konnte nicht gespeichert werden. Bitte erneut versuchen.")
    }
}
