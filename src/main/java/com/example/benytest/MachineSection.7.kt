package com.example.benytest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

// Buttons, texts and confirmation actions of the machine section dialogs:
// exact alarm, details, stop all and stop single machine.

@Composable
private fun exactDialogButton(exactDialog: MutableState<Boolean>) { TextButton(onClick = { exactDialog.value = false }) { Text("OK") } }

@Composable
private fun machineLabel(record: MachineRecord) {
    Text("Bahn "+record.machine)
}

@Composable
private fun recordDetailsColumn(record: MachineRecord, now: MutableLongState) {
    // Height is capped at 420 dp and scrolls, so long parameter text cannot push the dialog
    // buttons off screen.
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A dismissable record shows only the finished label, taking precedence over the paused
        // and running texts.
        if(ReminderRules.canDismiss(record, now.longValue)) Text("Beendet", color = LocalZbvPalette.current.purple)
        else Text(if(record.state=="PAUSED") "Pause ~ Rest: ${ceil(ReminderRules.remainingMs(record, now.longValue)/60_000.0).toLong()} min"+(if(record.pauseUntil>0L) "\nFortsetzen: ${timeText(record.pauseUntil)}"+"\nNeues Ende: ${timeText(ReminderRules.projectedEnd(record, now.longValue))}" else "") else "Rollenende: ${timeText(record.endAt)}")
        Text(record.parameters, color = dim)
    }
}

/**
 * Setting the id to an empty string closes the details dialog.
 */
@Composable private fun detailsButton(detailsId: MutableState<String>) { TextButton({detailsId.value=""}){Text("Schließen")} }

@Composable
private fun stopAllButton(reminder: RollReminder?, stopAllDialog: MutableState<Boolean>, preview: Boolean, store: MachineStore, notice: MutableState<String>, records: MutableState<List<MachineRecord>>, now: MutableLongState, notificationAllowed: MutableState<Boolean>, exactAllowed: MutableState<Boolean>) { TextButton(onClick = { try { reminder?.stopAll()
                            // Closes the dialog and refreshes only after stopAll returns without
                            // throwing; on an exception the dialog stays open and only the failure
                            // notice is set.
                            stopAllDialog.value=false; refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice); notice.value="Alle Maschinen und Erinnerungen gestoppt." } catch (e: Exception) { notice.value="Stoppen fehlgeschlagen. Bitte erneut versuchen." } }) { Text("Alles stoppen") } }

@Composable
private fun stopAllDialogButton(stopAllDialog: MutableState<Boolean>) { TextButton({stopAllDialog.value=false}){Text("Abbrechen")} }

@Composable private fun stopQuestionText(record: MachineRecord) { Text("Alarm für Bahn "+record.machine+" stoppen?") }
