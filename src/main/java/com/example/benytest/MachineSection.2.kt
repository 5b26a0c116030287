package com.example.benytest

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shows running machine records and their dialogs. In preview (inspection mode) nothing is read
 * from or written to the store or the reminder, and previewRecords stand in for stored data.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun MachineSection(
    calculation: MachineCalculation?,
    assignRequested: Boolean,
    onAssignDismiss: () -> Unit,
    dashboard: Boolean,
    previewRecords: List<MachineRecord> = emptyList(),
    resetD2Token: Long = 0L
) {
    val context = LocalContext.current
    val inspection = LocalInspectionMode.current
    val scrollScope = rememberCoroutineScope()
    // One requester per machine number, created once. getValue later throws if a record's machine
    // is not in machineNumbers.
    val cardHolders = remember {
        machineNumbers.associateWith { BringIntoViewRequester() }
    }
    val records = remember { MachineStore(context) }
    // Built on the application context so the reminder does not hold on to the activity.
    val reminder = remember { if (inspection) null else RollReminder(context.applicationContext) }
    var stored by remember { mutableStateOf(if (inspection) previewRecords else records.all()) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var selected by rememberSaveable { mutableIntStateOf(0) }
    var notice by rememberSaveable { mutableStateOf("") }
    var showExactAlarmSettingsDialog by rememberSaveable { mutableStateOf(false) }
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var editId by rememberSaveable { mutableStateOf<String?>(null) }
    var d2Edit by rememberSaveable { mutableStateOf("") }
    var d2Error by rememberSaveable { mutableStateOf("") }
    var restartId by rememberSaveable { mutableStateOf<String?>(null) }
    var restartD2 by rememberSaveable { mutableStateOf("") }
    var restartError by rememberSaveable { mutableStateOf("") }
    var allStopDialog by rememberSaveable { mutableStateOf(false) }
    var stopId by rememberSaveable { mutableStateOf<String?>(null) }
    var pauseAll by rememberSaveable { mutableStateOf(false) }
    var pauseMinutes by rememberSaveable { mutableStateOf("") }

    // A new token clears the D2 inputs of the edit and restart dialogs.
    LaunchedEffect(resetD2Token) {
        if (resetD2Token > 0L) {
            d2Edit = ""
            d2Error = ""
            restartD2 = ""
            restartError = ""
        }
    }

    // These start from the current permission state and are refreshed on resume and by the poll,
    // since the user can change permissions in system settings.
    var canNotify by remember { mutableStateOf(reminder?.notificationsAllowed() ?: false) }
    var canExact by remember { mutableStateOf(reminder?.exactAllowed() ?: false) }

    // Always updates the clock. In preview it stops there, so previewRecords are never replaced by
    // stored data.
    fun refresh() {
        now = System.currentTimeMillis()
        if (inspection) return
        stored = records.all()
        canNotify = reminder?.notificationsAllowed() ?: false
        canExact = reminder?.exactAllowed() ?: false
    }

    // The launcher may only be registered outside preview, so it is null in preview and every use
    // has to check for null.
    val permission = if (!inspection) rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        canNotify = granted
        refresh()
        // Exact alarms are asked for only after notifications were granted, so at most one system
        // prompt is chained per grant.
        if (!granted) notice = "Benachrichtigungen sind deaktiviert."
        else if (!canExact) showExactAlarmSettingsDialog = true
    } else null

    // Re-reads records and permissions whenever the screen comes back to the foreground.
    DisposableEffect(reminder) {
        // If the context is not a LifecycleOwner, there is no resume refresh and only the 15 s
        // poll applies.
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Polls the store every 15 s, which also picks up changes made outside this screen, such as a
    // reminder firing.
    LaunchedEffect(Unit) {
        refresh()
        if (inspection) return@LaunchedEffect
        while (isActive) {
            delay(15_000)
            refresh()
        }
    }

    // A separate 1 s tick keeps the minute countdowns live without re-reading the store each
    // second.
    LaunchedEffect(inspection) {
        if (inspection) return@LaunchedEffect
        while (isActive) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }

    val current = ReminderRules.currentMachines(stored, now)

    if (dashboard) {
        val topCards = ReminderRules.soonestMachines(current, now)
        Row(
            Modifier
                .fillMaxWidth()
                .raisedPanel(22.dp, accent)
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Always three slots, so the row keeps its layout. An empty slot shows a dash and
            // cannot be clicked.
            repeat(3) { index ->
                val record = topCards.getOrNull(index)
                Column(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 82.dp)
                        .then(if (record == null) Modifier else Modifier.clickable(
                            onClickLabel = "Bahn ${record.machine} anzeigen"
                        ) {
                            scrollScope.launch { cardHolders.getValue(record.machine).bringIntoView() }
                        }).padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (record == null) Text(
                        "—",
                        fontSize = 24.sp,
                        color = dim
                    ) else {
                        Text(
                            buildAnnotatedString {
                                append("Bahn ")
                                withStyle(
                                    SpanStyle(
                                        accent,
                                        fontSize = 24.sp
                                    )
                                ) { append(record.machine.toString()) }
                            },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Rounds up, so 61 s left shows "2 min" and only an exact 0 ms shows "0
                        // min". The partial last minute never reads as zero.
                        val minutes = ceil(
                            ReminderRules.remainingMs(
                                record,
                                now
                            ) / 60_000.0
                        ).toLong()
                        Text(
                            "$minutes min",
                            color = themedColor(0xFF81C8AB, 0xFF176E57),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        RaisedActionButton(
            onClick = { allStopDialog = true },
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFF09A9F)
        ) {
            Text("Alle stoppen")
        }
        Text("Maschinen", fontSize = 25.sp, fontWeight = FontWeight.Bold)

        // The pause-all button appears only when at least one record is managed.
        if (current.any { ReminderRules.managed(it) }) FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            RaisedActionButton(onClick = { pauseAll = true }, compact = true) { Text("Alle pausieren") }
        }

        if (current.isEmpty()) Surface(
            shape = RoundedCornerShape(18.dp),
            color = themedColor(0xFF0D1112, 0xFFFFFFFF)
        ) {
            Text("Keine Maschinen aktiv.", Modifier.padding(16.dp), color = dim, fontSize = 16.sp)
        }

        for (record in current) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .bringIntoViewRequester(cardHolders.getValue(record.machine))
                    .raisedPanel(22.dp)
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val canDismiss = ReminderRules.canDismiss(record, now)
                val paused = record.state == "PAUSED"
                val minutes = ceil(ReminderRules.remainingMs(record, now) / 60_000.0).toLong()
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        buildAnnotatedString {
                            append("Bahn ")
                            withStyle(SpanStyle(accent, fontSize = 30.sp)) {
                                append(record.machine.toString())
                            }
                        },
                        Modifier.weight(1f),
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        if (canDismiss) "Beendet" else "$minutes min",
                        color = if (canDismiss) LocalZbvPalette.current.purple
                        else themedColor(0xFF81C8AB, 0xFF176E57),
                        fontSize = if (canDismiss) 21.sp else 32.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // A finished record never shows pause text, even if its state is still PAUSED.
                if (!canDismiss && paused) {
                    Text(
                        if (record.pauseUntil > 0L) "Pause bis: ${timeText(record.pauseUntil)}"
                        else "Pause ~ bis zum Fortsetzen",
                        color = themedColor(0xFFFFCC80, 0xFF966100),
                        fontSize = 16.sp
                    )
                    // With no pauseUntil the end is open, so no projected end is shown.
                    if (record.pauseUntil > 0L) MachineEndTime(
                        "Neues Ende",
                        ReminderRules.projectedEnd(record, now)
                    )
                } else if (!canDismiss) {
                    MachineEndTime("Ende", record.endAt)
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FlowRow(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        RaisedActionButton(onClick = { detailId = record.id }, compact = true) {
                            Text("Details")
                        }
                        if (canDismiss) {
                            // Restart input is cleared on each open so earlier text is not reused.
                            RaisedActionButton(onClick = {
                                restartD2 = ""
                                restartError = ""
                                restartId = record.id
                            }, compact = true) { Text("Neu starten") }
                        } else {
                            if (paused) RaisedActionButton(onClick = {
                                if (!inspection) {
                                    // The new endAt is the projected end at the moment of
                                    // resuming, so the paused time is added to the run. pauseUntil
                                    // is reset to 0 so the record no longer counts as paused with
                                    // a deadline.
                                    val resumed = record.copy(
                                        state = "RUNNING",
                                        endAt = ReminderRules.projectedEnd(record, now),
                                        pauseUntil = 0L
                                    )
                                    // Saved before scheduling so the reminder is built from the
                                    // record that is now stored.
                                    records.save(resumed)
                                    reminder?.schedule(resumed)
                                }
                                refresh()
                                notice = "Bahn ${record.machine} fortgesetzt"
                            }, compact = true) { Text("Fortsetzen") }
                            RaisedActionButton(onClick = {
                                d2Edit = ""
                                d2Error = ""
                                editId = record.id
                            }, compact = true) { Text("Ändern") }
                            RaisedActionButton(onClick = { stopId = record.id }, compact = true) {
                                Text("Stoppen")
                            }
                        }
                    }
                    // Dismissing cancels the reminder before removing the record, so no alarm is
                    // left for a record that no longer exists.
                    if (canDismiss) RaisedActionButton(
                        onClick = {
                            if (!inspection) {
                                reminder?.cancel(record)
                                records.remove(record)
                            }
                            refresh()
                        },
                        modifier = Modifier
                            .width(40.dp)
                            .height(32.dp),
                        compact = true,
                        iconOnly = true
                    ) { Text("✓") }
                }
            }
        }
    }

    // Notices disappear on their own after a few seconds.
    LaunchedEffect(notice) {
        // Keyed on the text, so the same message set twice in a row does not restart the 5 s
        // timer.
        if (notice.isNotEmpty()) {
            delay(5_000)
            notice = ""
        }
    }
    if (notice.isNotEmpty()) Text(
        notice,
        color = accent,
        fontSize = 16.sp
    )

    // The setup panel appears only while some managed record has not yet been notified.
    val needsReminder = current.any {
        ReminderRules.managed(it) && it.notifiedAt == 0L
    }

    if (needsReminder && (!canNotify || !canExact)) Column(
        Modifier
            .fillMaxWidth()
            .raisedPanel(18.dp, themedColor(0xFFB49BFF, 0xFF7450B3))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Erinnerungen einrichten", fontWeight = FontWeight.Bold)
        if (!canNotify) {
            Text("Bitte Benachrichtigungen erlauben.", color = dim, fontSize = 16.sp)
            RaisedActionButton(
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission != null) {
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        )
                    }
                },
                compact = true
            ) { Text("Erlauben") }
        }
        if (!canExact) {
            Text(
                "Genaue Alarme erlauben, um Verzögerungen zu vermeiden.",
                color = dim,
                fontSize = 16.sp
            )
            RaisedActionButton(
                onClick = { showExactAlarmSettingsDialog = true },
                compact = true
            ) { Text("Erlauben") }
        }
    }

    if (assignRequested && calculation != null) DepthDialog(
        onAssignDismiss,
        { Text("Bahn zuweisen", fontWeight = FontWeight.Bold) },
        {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Busy machines still render but ignore taps, so a managed machine cannot be
                // picked twice.
                machineNumbers.forEach { machine ->
                    val busy = current.any { it.machine == machine && ReminderRules.managed(it) }
                    RaisedActionButton(onClick = { if (!busy) selected = machine }, compact = true) {
                        Text(if (selected == machine) "✓ Bahn $machine" else "Bahn $machine")
                    }
                }
            }
        },
        {
            RaisedActionButton(onClick = {
                if (selected != 0) {
                    if (!inspection) {
                        val record = records.assign(calculation, selected, now)
                        reminder?.schedule(record)
                    }
                    refresh()
                    notice = "Bahn $selected zugewiesen"
                    onAssignDismiss()
                    // After assigning, the user is asked for notification permission first and
                    // exact alarms only as a fallback, one prompt at a time.
                    if (!canNotify && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permission?.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else if (!canExact) {
                        showExactAlarmSettingsDialog = true
                    }
                }
            }) { Text("Zuweisen") }
        },
        { RaisedActionButton(onClick = onAssignDismiss) { Text("Abbrechen") } }
    )

    // The dialog only shows while the record is still current and already finished. If another
    // refresh removes it or it is no longer dismissable, the dialog closes without clearing
    // restartId.
    val restartTarget = current.find {
        it.id == restartId && ReminderRules.canDismiss(it, now)
    }
    if (restartTarget != null) {
        // Accepts a decimal comma as well as a point, so "1,5" and "1.5" both parse to 1.5. Blank
        // or other text gives null.
        val d2: Double? = restartD2.trim().replace(',', '.').toDoubleOrNull()
        // Computed on every recomposition so the dialog can preview the new end. A throwing
        // revision becomes null and is reported as "not possible" only when Starten is pressed.
        val restart = if (d2 == null) null else runCatching {
            MachineRevision.restart(restartTarget, d2, now)
        }.getOrNull()
        // Only a warning. The restart is still allowed while another running record uses the same
        // machine number.
        val machineBusy = ReminderRules.runningMachines(current, now).any {
            it.machine == restartTarget.machine
        }
        DepthDialog(
            { restartId = null },
            { Text("Bahn ${restartTarget.machine} neu starten", fontWeight = FontWeight.Bold) },
            {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = restartD2,
                        onValueChange = {
                            restartD2 = it
                            restartError = ""
                        },
                        label = { Text("D2") },
                        singleLine = true,
                        isError = restartError.isNotEmpty()
                    )
                    if (restartError.isNotEmpty()) Text(restartError, color = accent, fontSize = 16.sp)
                    if (machineBusy) Text(
                        "Bahn ${restartTarget.machine} ist noch belegt.",
                        color = dim,
                        fontSize = 16.sp
                    )
                    if (restart != null) MachineEndTime("Neues Ende", restart.endAt)
                }
            },
            {
                RaisedActionButton(onClick = {
                    when {
                        d2 == null -> restartError = "Bitte einen gültigen Wert eingeben."
                        restart == null -> restartError = "Neustart nicht möglich."
                        else -> {
                            if (!inspection) {
                                records.save(restart)
                                reminder?.schedule(restart)
                            }
                            restartId = null
                            refresh()
                            notice = "Bahn ${restartTarget.machine} neu gestartet"
                            if (!canExact) showExactAlarmSettingsDialog = true
                        }
                    }
                }) { Text("Starten") }
            },
            { RaisedActionButton(onClick = { restartId = null }) { Text("Abbrechen") } }
        )
    }

    // Editing is limited to managed records. If the record stops being managed while the dialog is
    // open, the dialog disappears.
    val editTarget = current.find { it.id == editId && ReminderRules.managed(it) }
    if (editTarget != null) {
        val parsed = d2Edit.trim().replace(',', '.').toDoubleOrNull()
        val changed = parsed?.let {
            runCatching {
                MachineRevision.recalculate(
                    editTarget,
                    it,
                    now
                )
            }.getOrNull()
        }
        DepthDialog(
            { editId = null },
            { Text("Bahn ${editTarget.machine} ändern", fontWeight = FontWeight.Bold) },
            {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = d2Edit,
                        onValueChange = {
                            d2Edit = it
                            d2Error = ""
                        },
                        label = { Text("D2") },
                        singleLine = true,
                        isError = d2Error.isNotEmpty()
                    )
                    if (d2Error.isNotEmpty()) Text(d2Error, color = accent, fontSize = 16.sp)
                    if (changed != null) MachineEndTime("Neues Ende", changed.endAt)
                }
            },
            {
                RaisedActionButton(onClick = {
                    when {
                        parsed == null -> d2Error = "Bitte einen gültigen Wert eingeben."
                        changed == null -> d2Error = "Neuberechnung nicht möglich."
                        else -> {
                            if (!inspection) {
                                records.save(changed)
                                reminder?.schedule(changed)
                            }
                            editId = null
                            refresh()
                            notice = "Bahn ${editTarget.machine} aktualisiert"
                        }
                    }
                }) { Text("Speichern") }
            },
            { RaisedActionButton(onClick = { editId = null }) { Text("Abbrechen") } }
        )
    }

    if (pauseAll) {
        // Valid input is blank or a whole number from 1 to 10080, which is one week in minutes.
        // Zero, negative or decimal input disables the action and marks the field as an error.
        val enteredMinutes = pauseMinutes.trim().toIntOrNull()
        // Blank pauses until the machines are resumed by hand.
        val valid = pauseMinutes.isBlank() || enteredMinutes != null && enteredMinutes in 1..10080
        DepthDialog(
            { pauseAll = false },
            { Text("Alle pausieren", fontWeight = FontWeight.Bold) },
            {
                OutlinedTextField(
                    value = pauseMinutes,
                    onValueChange = { pauseMinutes = it },
                    label = { Text("Minuten") },
                    singleLine = true,
                    isError = !valid
                )
            },
            {
                RaisedActionButton(onClick = {
                    if (valid) {
                        // Minutes are widened to Long before multiplying so the product cannot
                        // overflow Int. 10080 minutes gives now + 604,800,000 ms. A blank entry
                        // gives 0, which the card shows as a pause until resumed by hand.
                        val until = enteredMinutes?.let { now + it * 60_000L } ?: 0L
                        // Only managed records that are not already paused are touched, so a
                        // second pause keeps each record's earlier pauseUntil. The reminder is
                        // cancelled because a paused record must not fire.
                        if (!inspection) current
                            .filter { ReminderRules.managed(it) && it.state != "PAUSED" }
                            .forEach {
                                val paused = it.copy(state = "PAUSED", pauseUntil = until)
                                records.save(paused)
                                reminder?.cancel(paused)
                            }
                        pauseMinutes = ""
                        pauseAll = false
                        refresh()
                        notice = "Alle Bahnen pausiert"
                    }
                }) { Text("Pausieren") }
            },
            { RaisedActionButton(onClick = { pauseAll = false }) { Text("Abbrechen") } }
        )
    }

    if (showExactAlarmSettingsDialog) DepthDialog(
        { showExactAlarmSettingsDialog = false },
        { Text("Genaue Alarme", fontWeight = FontWeight.Bold) },
        { Text("Ohne genaue Alarme können Erinnerungen verspätet kommen.") },
        {
            RaisedActionButton(onClick = {
                showExactAlarmSettingsDialog = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    runCatching {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    }.onFailure { notice = "Einstellungen konnten nicht geöffnet werden." }
                }
            }) { Text("Öffnen") }
        },
        { RaisedActionButton(onClick = { showExactAlarmSettingsDialog = false }) { Text("Später") } }
    )

    // The dialog closes by itself once the record is no longer current.
    val detailTarget = current.find { it.id == detailId }
    if (detailTarget != null) DepthDialog(
        { detailId = null },
        { Text("Bahn ${detailTarget.machine}", fontWeight = FontWeight.Bold) },
        {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MachineEndTime("Ende", detailTarget.endAt)
                Text(
                    "Noch ${ceil(ReminderRules.remainingMs(detailTarget, now) / 60_000.0).toLong()} min",
                    fontSize = 16.sp
                )
            }
        },
        { RaisedActionButton(onClick = { detailId = null }) { Text("Schließen") } }
    )

    if (allStopDialog) DepthDialog(
        { allStopDialog = false },
        { Text("Alle stoppen?", fontWeight = FontWeight.Bold) },
        { Text("Alle laufenden Bahnen und ihre Erinnerungen werden beendet.") },
        {
            RaisedActionButton(onClick = {
                if (!inspection) records.all().forEach {
                    reminder?.cancel(it)
                    records.remove(it)
                }
                allStopDialog = false
                refresh()
                notice = "Alle Bahnen gestoppt"
            }) { Text("Stoppen") }
        },
        { RaisedActionButton(onClick = { allStopDialog = false }) { Text("Abbrechen") } }
    )

    val stopTarget = current.find { it.id == stopId }
    if (stopTarget != null) DepthDialog(
        { stopId = null },
        { Text("Bahn stoppen?", fontWeight = FontWeight.Bold) },
        { Text("Bahn ${stopTarget.machine} wirklich stoppen?") },
        {
            RaisedActionButton(onClick = {
                if (!inspection) {
                    reminder?.cancel(stopTarget)
                    records.remove(stopTarget)
                }
                stopId = null
                refresh()
                notice = "Bahn ${stopTarget.machine} gestoppt"
            }) { Text("Stoppen") }
        },
        { RaisedActionButton(onClick = { stopId = null }) { Text("Abbrechen") } }
    )
}
