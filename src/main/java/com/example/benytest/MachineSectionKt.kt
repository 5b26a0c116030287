package com.example.benytest

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.removeSuffix
import kotlin.text.replace

@Composable
internal fun FlowRowScope.pauseResumeButtons(
    inputs: List<MachineRecord>,
    pauseAllDialog: MutableState<Boolean>,
    reminder: RollReminder,
    preview: Boolean,
    store: MachineStore,
    status: MutableState<String>,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    askNotifications: MutableState<Boolean>,
    askExact: MutableState<Boolean>
) {
    // Pausing everything only opens a confirmation dialog through pauseAllDialog; resuming acts
    // immediately.
    RaisedActionButton(
        enabled = inputs.any { it.state == "ACTIVE" },
        raised = true,
        onClick = { pauseAllDialog.value = true }
    ) { Text("Alle pausieren") }
    RaisedActionButton(
        enabled = inputs.any { it.state == "PAUSED" },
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
                inputs.filter { it.state == "PAUSED" }.map { it.id }.toSet()
            )
        }
    ) { Text("Alle fortsetzen") }
}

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
        // An ended record offers restart in place of pause/resume and edit; the restart length and
        // error are cleared so an earlier attempt never leaks into the new dialog.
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
        // One button toggles by state: paused records get the alternate accent colour, a play icon
        // and resume; all others get pause.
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
        // Opening the editor clears editError and prefills editD2 from the stored inputs, falling
        // back to parsing the parameters; with neither, the field starts empty.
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
    // The stop button is offered only for records that ReminderRules.managed accepts, whether
    // ended or not.
    if (ReminderRules.managed(item)) {
        RaisedActionButton(
            raised = true,
            compact = true,
            onClick = { stopId.value = item.id }
        ) { Text("Stoppen") }
    }
}
