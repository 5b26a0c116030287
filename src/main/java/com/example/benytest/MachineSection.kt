/*
 * Draws the machine section: a dashboard strip with the three soonest machines, one card per
 * current record, and the dialogs for assigning, restarting, editing, pausing, stopping and
 * granting alarm permissions. All screen data lives in Compose state holders inside
 * MachineSection. A local refresh reloads records and permission flags from MachineStore and
 * RollReminder. It runs on entry, on every resume, every 15 seconds and after each action, while a
 * separate one-second ticker only advances the clock used for countdowns. Every write to the store
 * or reminder is skipped in inspection mode, so previews show only the records passed in. The
 * top-level helpers below run the same refresh, pause, resume, save and permission flows on
 * explicitly passed MutableState holders, so they can work outside the composable's local
 * variables.
 */
package com.example.benytest

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Read through a composable getter, so the colour comes from whichever palette LocalZbvPalette
 * provides at the call site rather than being fixed once.
 */
val dim @Composable get() = LocalZbvPalette.current.muted

/**
 * Same pattern as dim, reading the blue entry of the current palette; used for machine numbers,
 * notices and error texts throughout this file.
 */
internal val accent @Composable get() = LocalZbvPalette.current.blue

@Composable
private fun machineTypeName(type: MachineType) = when (type) {
    MachineType.NEEDLE_FELT_MSF200 -> "Nadelfilz MSF 200"
    MachineType.NONWOVEN_RA3000 -> "Vliesanlage RA 3000"
}

@Composable
private fun machineShortName(type: MachineType) = when (type) {
    MachineType.NEEDLE_FELT_MSF200 -> "MSF 200"
    MachineType.NONWOVEN_RA3000 -> "RA 3000"
}

/**
 * Formats epoch milliseconds as a 24-hour wall-clock time in the device's default zone, dropping
 * the date; for example 0 in a UTC zone gives "00:00", and an end just after midnight shows only
 * the clock time.
 */
internal fun timeText(time: Long) = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

@Composable
private fun MachineEndTime(label: String, time: Long) {
    val purple = LocalZbvPalette.current.purple
    val green = LocalZbvPalette.current.mint
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(buildAnnotatedString {
            withStyle(SpanStyle(purple)) { append("$label: ~ ") }
            withStyle(SpanStyle(Color.White)) { append(timeText(time)) }
        }, fontSize = 16.sp)
        Text(buildAnnotatedString {
            withStyle(SpanStyle(green)) { append("Mit 30 min Pause: ") }
            withStyle(SpanStyle(Color.White)) { append(timeText(time + 30 * 60_000L)) }
        }, fontSize = 16.sp)
    }
}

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
    // True when rendered by the preview tooling; every store and reminder write below is guarded
    // by it.
    val inspection = LocalInspectionMode.current
    val scrollScope = rememberCoroutineScope()
    // One BringIntoViewRequester per machine number, created once. Each card looks up its
    // requester with getValue, so every record's machine must be one of machineNumbers or
    // composing its card throws.
    val cardHolders = remember {
        machineNumbers.associateWith { BringIntoViewRequester() }
    }
    // Remembered once, so the store keeps the context of the first composition.
    val store = remember { MachineStore(context) }
    // No reminder in previews. Elsewhere it is built with the application context, so it does not
    // hold on to the activity.
    val reminder = remember { if (inspection) null else RollReminder(context.applicationContext) }
    // Holders handed to the helpers of this file; the delegates below read and write the same state.
    val storedState = remember { mutableStateOf(if (inspection) previewRecords else store.all()) }
    var stored by storedState
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var now by nowState
    // Selected machine number for the assign dialog, starting at 1; the same holder is written by
    // MachineAssignContent and read by saveAssignment.
    val selectedState = rememberSelectedState()
    var selected by selectedState
    val noticeState = rememberSaveable { mutableStateOf("") }
    var notice by noticeState
    val exactDialog = rememberSaveable { mutableStateOf(false) }
    var showExactAlarmSettingsDialog by exactDialog
    // Dialog targets are stored as record ids. Each dialog opens only while the id matches a
    // record in current, so a record that disappears on reload closes its dialog.
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var editId by rememberSaveable { mutableStateOf<String?>(null) }
    var d2Edit by rememberSaveable { mutableStateOf("") }
    var d2Error by rememberSaveable { mutableStateOf("") }
    var restartId by rememberSaveable { mutableStateOf<String?>(null) }
    var restartD2 by rememberSaveable { mutableStateOf("") }
    var restartError by rememberSaveable { mutableStateOf("") }
    var allStopDialog by rememberSaveable { mutableStateOf(false) }
    var stopId by rememberSaveable { mutableStateOf<String?>(null) }
    val pauseAllState = rememberSaveable { mutableStateOf(false) }
    var pauseAll by pauseAllState
    // Starts blank, which the pause-all dialog treats as a pause until manual resume.
    val pauseMinutesState = rememberSaveable { mutableStateOf("") }
    var pauseMinutes by pauseMinutesState

    // A new token clears the D2 inputs of the edit and restart dialogs.
    LaunchedEffect(resetD2Token) {
        // The effect also runs when the section first composes; the positive check keeps the
        // default token 0 from clearing anything.
        if (resetD2Token > 0L) {
            d2Edit = ""
            d2Error = ""
            restartD2 = ""
            restartError = ""
        }
    }

    // Initial permission flags; with no reminder, as in previews, both start false and stay false.
    val canNotifyState = remember { mutableStateOf(reminder?.notificationsAllowed() ?: false) }
    var canNotify by canNotifyState
    val canExactState = remember { mutableStateOf(reminder?.exactAllowed() ?: false) }
    var canExact by canExactState

    // This local refresh shadows the top-level refresh of the same name, so every call without
    // arguments inside MachineSection resolves here. The clock is updated before the inspection
    // check, so previews still tick while records stay as passed in.
    fun refresh() {
        now = System.currentTimeMillis()
        if (inspection) return
        // Reconciling first schedules what a granted permission now allows.
        reminder?.reconcile()
        // Records are read after reconcile, so the list shows whatever reconcile has changed.
        stored = store.all()
        canNotify = reminder?.notificationsAllowed() ?: false
        canExact = reminder?.exactAllowed() ?: false
    }

    // Registered only outside inspection; since inspection never changes for a composition, the
    // launcher call is not skipped and added between recompositions.
    val permission = if (!inspection) rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        canNotify = granted
        // refresh re-reads canNotify from the reminder, so the value set from granted lasts only
        // until that read.
        refresh()
        // A denial shows a notice. A grant while exact alarms are still missing goes straight on
        // to the exact-alarm dialog.
        if (!granted) notice = "Benachrichtigungen sind deaktiviert."
        else if (!canExact) showExactAlarmSettingsDialog = true
    } else null

    // Re-reads records and permissions whenever the screen comes back to the foreground.
    DisposableEffect(reminder) {
        // Works only when the context itself is a LifecycleOwner; otherwise lifecycle is null and
        // no resume refresh is registered. The key is the remembered reminder, so the observer is
        // added once and removed when the section leaves composition.
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // First load, then a reload every 15_000 ms while the coroutine is active. Previews stop after
    // the first pass, and leaving composition cancels the loop.
    LaunchedEffect(Unit) {
        refresh()
        if (inspection) return@LaunchedEffect
        while (isActive) {
            delay(15_000)
            refresh()
        }
    }

    // Separate one-second ticker that only moves now, so countdowns and canDismiss advance between
    // the 15-second reloads without touching the store.
    LaunchedEffect(inspection) {
        if (inspection) return@LaunchedEffect
        while (isActive) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // Recomputed on every recomposition from the stored list and the ticking clock; the dashboard,
    // cards and every dialog lookup below work on this list.
    val current = ReminderRules.currentMachines(stored, now)

    if (dashboard) {
        // soonestMachines decides the order; only the first three entries are shown, and missing
        // ones become a dash slot.
        val topCards = ReminderRules.soonestMachines(current, now)
        Row(
            Modifier
                .fillMaxWidth()
                .raisedPanel(22.dp, accent)
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            repeat(3) { index ->
                val record = topCards.getOrNull(index)
                // Only filled slots are clickable. The click label names the machine for
                // accessibility services, and the click scrolls to that machine's card.
                Column(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 82.dp)
                        .then(if (record == null) Modifier else Modifier.clickable(
                            onClickLabel = "Bahn ${record.machine} anzeigen"
                        ) {
                            showCardsFor(scrollScope, cardHolders, record)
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
                        // Remaining time rounded up to whole minutes: 61_000 ms gives 1.017, shown
                        // as 2 min; -30_000 ms gives ceil(-0.5), which is -0.0 and prints as 0
                        // min.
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

        // Only opens the confirmation; stopping happens in the allStopDialog below.
        RaisedActionButton(
            onClick = { allStopDialog = true },
            modifier = Modifier.fillMaxWidth(),
            accent = Color(0xFFF09A9F)
        ) {
            Text("Alle stoppen")
        }
        Text("Maschinen", fontSize = 25.sp, fontWeight = FontWeight.Bold)

        // The pause and resume row appears only when at least one record is managed. The helper
        // gets the holders themselves, not their values, so it can write to them.
        if (current.any { ReminderRules.managed(it) }) FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            pauseResumeButtons(current, pauseAllState, reminder, inspection, store, noticeState, storedState, nowState, canNotifyState, canExactState)
        }

        if (current.isEmpty()) Surface(
            shape = RoundedCornerShape(18.dp),
            color = themedColor(0xFF0D1112, 0xFFFFFFFF)
        ) {
            Text("Keine Maschinen aktiv.", Modifier.padding(16.dp), color = dim, fontSize = 16.sp)
        }

        // Each card registers with its machine's requester, so a dashboard click can scroll it
        // into view.
        for (record in current) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .bringIntoViewRequester(cardHolders.getValue(record.machine))
                    .raisedPanel(22.dp)
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The card has three states: finished when canDismiss is true, paused when state
                // is the string "PAUSED", otherwise running.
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
                    // A finished card shows a purple label in the smaller font instead of the
                    // minute count.
                    Text(
                        if (canDismiss) "Beendet" else "$minutes min",
                        color = if (canDismiss) LocalZbvPalette.current.purple
                        else themedColor(0xFF81C8AB, 0xFF176E57),
                        fontSize = if (canDismiss) 21.sp else 32.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // A pause with a deadline (pauseUntil > 0) shows that deadline and the projected
                // new end. An open pause shows only the manual-resume text, because without a
                // deadline no end can be projected.
                if (!canDismiss && paused) {
                    Text(
                        if (record.pauseUntil > 0L) "Pause bis: ${timeText(record.pauseUntil)}"
                        else "Pause ~ bis zum Fortsetzen",
                        color = themedColor(0xFFFFCC80, 0xFF966100),
                        fontSize = 16.sp
                    )
                    if (record.pauseUntil > 0L) MachineEndTime(
                        "Neues Ende",
                        ReminderRules.projectedEnd(record, now)
                    )
                } else if (!canDismiss) {
                    // A running card shows the stored endAt together with the 30-minute variant.
                    MachineEndTime("Ende", record.endAt)
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Details is always offered. Finished cards add Neu starten; active or paused
                    // cards add Pause or Fortsetzen, plus Ändern and Stoppen.
                    FlowRow(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        RaisedActionButton(onClick = { detailId = record.id }, compact = true) {
                            Text("Details")
                        }
                        if (canDismiss) {
                            // Input and error are cleared before the id is set, so the restart
                            // dialog never opens with text left from another machine.
                            RaisedActionButton(onClick = {
                                restartD2 = ""
                                restartError = ""
                                restartId = record.id
                            }, compact = true) { Text("Neu starten") }
                        } else {
                            // If the resume call throws, the early return skips both the reload
                            // and the success notice. In previews only the clock refresh and the
                            // notice run.
                            if (paused) RaisedActionButton(onClick = {
                                if (!inspection) {
                                    // The new endAt is the projected end at the moment of
                                    // resuming, so the paused time is added to the run. pauseUntil
                                    // is reset to 0 so the record no longer counts as paused with
                                    // a deadline.
                                    // Saved before scheduling so the reminder is built from the
                                    // record that is now stored.
                                    try {
                                        reminder?.resumeMachines(setOf(record.id))
                                    } catch (e: Exception) {
                                        notice = "Fortsetzen fehlgeschlagen. Bitte erneut versuchen."
                                        return@RaisedActionButton
                                    }
                                }
                                refresh()
                                notice = "Bahn ${record.machine} fortgesetzt"
                            }, compact = true) { Text("Fortsetzen") }
                            // A running machine is paused until it is resumed by hand; its reminder waits.
                            else RaisedActionButton(onClick = {
                                pauseMachines(reminder, inspection, store, storedState, nowState, canNotifyState, canExactState, noticeState, setOf(record.id))
                            }, compact = true) { Text("Pause") }
                            // Same reset as for restart, so the edit dialog always opens empty for
                            // the chosen record.
                            RaisedActionButton(onClick = {
                                d2Edit = ""
                                d2Error = ""
                                editId = record.id
                            }, compact = true) { Text("Ändern") }
                            // Sets the target only; stopping waits for confirmation in the
                            // stopTarget dialog.
                            RaisedActionButton(onClick = { stopId = record.id }, compact = true) {
                                Text("Stoppen")
                            }
                        }
                    }
                    // Check button on finished cards: it cancels the reminder for the machine
                    // number, then removes the record. A failure in either step shows a notice,
                    // but refresh still runs, so the card reflects what was actually stored.
                    if (canDismiss) RaisedActionButton(
                        onClick = {
                            if (!inspection) {
                                try {
                                    reminder?.cancel(record.machine)
                                    store.dismissFinished(record.id)
                                } catch (e: Exception) {
                                    notice = "Eintrag konnte nicht entfernt werden."
                                }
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
        // Keyed on the text: a new message restarts the 5_000 ms timer, while writing the same
        // text again changes no state and does not restart it. Clearing to "" ends the effect
        // without waiting.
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

    // Only managed records with notifiedAt still 0 count, so the permission panel is not shown for
    // records that have already been notified.
    val needsReminder = current.any {
        ReminderRules.managed(it) && it.notifiedAt == 0L
    }

    // The panel appears only while such a record exists and at least one of the two permissions is
    // missing; each missing one gets its own row.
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
            // From API 33 with a launcher, the runtime permission is requested. On older versions,
            // or without a launcher, the app's notification settings screen is opened instead.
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
            // Opens the explanatory dialog first; the settings screen is launched from that
            // dialog's Öffnen button.
            RaisedActionButton(
                onClick = { showExactAlarmSettingsDialog = true },
                compact = true
            ) { Text("Erlauben") }
        }
    }

    // Shown only while the caller requests it and has a calculation to assign.
    if (assignRequested && calculation != null) DepthDialog(
        onAssignDismiss,
        { Text("Bahn zuweisen", fontWeight = FontWeight.Bold) },
        {
            MachineAssignContent(calculation, current, selectedState)
        },
        {
            // A selection of 0 does nothing. In previews the button also does nothing, so the
            // dialog stays open.
            RaisedActionButton(onClick = {
                if (selected != 0) {
                    if (!inspection) {
                        // The holders are passed on, so saveAssignment can reload records and
                        // permissions, set the notice and open the exact-alarm dialog itself.
                        saveAssignment(calculation, store, reminder, onAssignDismiss, selectedState, noticeState, inspection, storedState, nowState, canNotifyState, canExactState, context, permission, exactDialog)
                    }
                }
            }) { Text("Zuweisen") }
        },
        { RaisedActionButton(onClick = onAssignDismiss) { Text("Abbrechen") } }
    )

    // Only finished records can be restarted. Once a restart makes the record active again, this
    // lookup fails and the dialog disappears even before restartId is cleared.
    val restartTarget = current.find {
        it.id == restartId && ReminderRules.canDismiss(it, now)
    }
    if (restartTarget != null) {
        // Accepts a comma decimal after trimming: " 12,5 " becomes "12.5" and then 12.5. Text with
        // both separators, such as "1.234,5", becomes "1.234.5" and parses to null.
        val d2: Double? = restartD2.trim().replace(',', '.').toDoubleOrNull()
        // Preview of the restarted record, rebuilt on each recomposition. Any exception from
        // MachineRevision.restart becomes null, which the Starten button reports as not possible.
        val restart = if (d2 == null) null else runCatching {
            MachineRevision.restart(restartTarget, d2, now)
        }.getOrNull()
        // Another running record on the same machine number only produces a hint; it does not
        // block the restart.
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
                        suffix = { Text("cm") },
                        singleLine = true,
                        isError = restartError.isNotEmpty()
                    )
                    if (restartError.isNotEmpty()) Text(restartError, color = accent, fontSize = 16.sp)
                    if (machineBusy) Text(
                        "Bahn ${restartTarget.machine} ist noch belegt.",
                        color = dim,
                        fontSize = 16.sp
                    )
                    // The new end is shown live while typing, using the ticking now.
                    if (restart != null) MachineEndTime("Neues Ende", restart.endAt)
                }
            },
            {
                // Checks run in order: an unparsable value first, then a restart that cannot be
                // computed, and only then the reminder call. A thrown call keeps the dialog open
                // with an error instead of closing it.
                RaisedActionButton(onClick = {
                    when {
                        d2 == null -> restartError = "Bitte einen gültigen Wert eingeben."
                        restart == null -> restartError = "Neustart nicht möglich."
                        else -> {
                            if (!inspection) {
                                try {
                                    reminder?.restart(restartTarget.id, d2)
                                } catch (e: Exception) {
                                    restartError = "Neustart nicht möglich."
                                    return@RaisedActionButton
                                }
                            }
                            restartId = null
                            refresh()
                            notice = "Bahn ${restartTarget.machine} neu gestartet"
                            // After a successful restart, missing exact-alarm permission is raised
                            // again through the dialog.
                            if (!canExact) showExactAlarmSettingsDialog = true
                        }
                    }
                }) { Text("Starten") }
            },
            { RaisedActionButton(onClick = { restartId = null }) { Text("Abbrechen") } }
        )
    }

    // Only managed records can be edited; the edit dialog closes itself once the record stops
    // counting as managed.
    val editTarget = current.find { it.id == editId && ReminderRules.managed(it) }
    if (editTarget != null) {
        // Same comma-tolerant parsing as the restart dialog; the preview below is computed with
        // MachineRevision.recalculate.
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
                        suffix = { Text("cm") },
                        singleLine = true,
                        isError = d2Error.isNotEmpty()
                    )
                    if (d2Error.isNotEmpty()) Text(d2Error, color = accent, fontSize = 16.sp)
                    if (changed != null) MachineEndTime("Neues Ende", changed.endAt)
                }
            },
            {
                // Same order of checks as the restart button. editD2 runs on the reminder, and on
                // failure the dialog stays open with the error text.
                RaisedActionButton(onClick = {
                    when {
                        parsed == null -> d2Error = "Bitte einen gültigen Wert eingeben."
                        changed == null -> d2Error = "Neuberechnung nicht möglich."
                        else -> {
                            if (!inspection) {
                                try {
                                    reminder?.editD2(editTarget.id, parsed)
                                } catch (e: Exception) {
                                    d2Error = "Neuberechnung nicht möglich."
                                    return@RaisedActionButton
                                }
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
        // "15" gives 15, "0" gives 0 and fails the range check, and blank gives null but still
        // counts as valid through the isBlank branch.
        val enteredMinutes = pauseMinutes.trim().toIntOrNull()
        // Blank pauses until the machines are resumed by hand.
        val valid = pauseMinutes.isBlank() || enteredMinutes != null && enteredMinutes in 1..10080
        DepthDialog(
            { pauseAll = false },
            { Text("Alle pausieren", fontWeight = FontWeight.Bold) },
            { pauseMinutesFields(valid, pauseMinutesState) },
            {
                // Each managed record that is not paused gets its own pause call with
                // enteredMinutes, which is null for blank input. An exception ends the loop early
                // and keeps the dialog open with a notice.
                RaisedActionButton(onClick = {
                    if (valid) {
                        try {
                            if (!inspection) current
                                .filter { ReminderRules.managed(it) && it.state != "PAUSED" }
                                .forEach {
                                    reminder?.pauseMachines(setOf(it.id), enteredMinutes)
                                }
                        } catch (e: Exception) {
                            notice = "Pause konnte nicht gespeichert werden. Bitte erneut versuchen."
                            return@RaisedActionButton
                        }
                        // The input is cleared only on success, so the next opening starts with a
                        // blank field.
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

    // Opened from the permission panel, after a granted notification request and after a restart.
    // Below API 31 the Öffnen button only closes the dialog.
    if (showExactAlarmSettingsDialog) DepthDialog(
        { showExactAlarmSettingsDialog = false },
        { Text("Genaue Alarme", fontWeight = FontWeight.Bold) },
        { Text("Ohne genaue Alarme können Erinnerungen verspätet kommen.") },
        {
            RaisedActionButton(onClick = {
                showExactAlarmSettingsDialog = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Opens the system page for this package; if starting the activity throws, a
                    // notice appears instead.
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

    // Details work for every current record; the content reads the ticking clock holder, so the
    // remaining time updates while the dialog is open.
    val detailTarget = current.find { it.id == detailId }
    if (detailTarget != null) DepthDialog(
        { detailId = null },
        { Text("Bahn ${detailTarget.machine}", fontWeight = FontWeight.Bold) },
        { recordDetailsColumn(detailTarget, nowState) },
        { RaisedActionButton(onClick = { detailId = null }) { Text("Schließen") } }
    )

    if (allStopDialog) DepthDialog(
        { allStopDialog = false },
        { Text("Alle stoppen?", fontWeight = FontWeight.Bold) },
        { Text("Alle laufenden Bahnen und ihre Erinnerungen werden beendet.") },
        {
            // If stopAll throws, the dialog stays open with a notice; otherwise it closes and the
            // list is reloaded.
            RaisedActionButton(onClick = {
                try {
                    if (!inspection) reminder?.stopAll()
                } catch (e: Exception) {
                    notice = "Stoppen fehlgeschlagen. Bitte erneut versuchen."
                    return@RaisedActionButton
                }
                allStopDialog = false
                refresh()
                notice = "Alle Bahnen gestoppt"
            }) { Text("Stoppen") }
        },
        { RaisedActionButton(onClick = { allStopDialog = false }) { Text("Abbrechen") } }
    )

    // The record is stopped in the store before its machine's reminder is cancelled. A failure in
    // either step keeps the dialog open and skips the reload.
    val stopTarget = current.find { it.id == stopId }
    if (stopTarget != null) DepthDialog(
        { stopId = null },
        { Text("Bahn stoppen?", fontWeight = FontWeight.Bold) },
        { Text("Bahn ${stopTarget.machine} wirklich stoppen?") },
        {
            RaisedActionButton(onClick = {
                if (!inspection) {
                    try {
                        store.stop(stopTarget.id)
                        reminder?.cancel(stopTarget.machine)
                    } catch (e: Exception) {
                        notice = "Die Erinnerung konnte nicht gestoppt werden."
                        return@RaisedActionButton
                    }
                }
                stopId = null
                refresh()
                notice = "Bahn ${stopTarget.machine} gestoppt"
            }) { Text("Stoppen") }
        },
        { RaisedActionButton(onClick = { stopId = null }) { Text("Abbrechen") } }
    )
}

/**
 * Small accessors over state holders, used by the top-level helpers; each reads or writes the
 * holder's value directly, with no checks.
 */
private fun MutableState<List<MachineRecord>>.recordsOf() = value
private fun MutableState<List<MachineRecord>>.setRecords(value: List<MachineRecord>) { this.value = value }
internal fun nowValue(now: MutableLongState) = now.longValue
private fun MutableLongState.setNow(value: Long) { longValue = value }
/**
 * Plain remember, starting at machine 1, the same start value as the selection used in
 * MachineSection.
 */
@Composable private fun rememberSelectedState() = remember { mutableIntStateOf(1) }
private fun readSelected(selected: MutableIntState) = selected.intValue
private fun MutableIntState.setSelected(value: Int) { intValue = value }
@Composable private fun rememberNotice() = remember { mutableStateOf("") }
private fun MutableState<String>.noticeOf() = value
private fun MutableState<String>.setNotice(value: String) { this.value = value }
@Composable private fun rememberExactDialog() = remember { mutableStateOf(false) }
private fun MutableState<Boolean>.exactDialogOf() = value
private fun MutableState<Boolean>.setExactDialog(value: Boolean) { this.value = value }
/**
 * These remember helpers create non-saveable holders in which "" means no record, unlike the
 * nullable saveable ids inside MachineSection.
 */
@Composable private fun rememberDetailsId() = remember { mutableStateOf("") }
private fun MutableState<String>.detailsIdOf() = value
private fun MutableState<String>.setDetailsId(value: String) { this.value = value }
@Composable private fun rememberEditId() = remember { mutableStateOf("") }
private fun MutableState<String>.editIdOf() = value
internal fun setEditId(editId: MutableState<String>, value: String) { editId.value = value }
@Composable private fun rememberEditD2() = remember { mutableStateOf("") }
private fun MutableState<String>.editD2Of() = value
internal fun setEditD2(editD2: MutableState<String>, value: String) { editD2.value = value }
@Composable private fun rememberEditError() = remember { mutableStateOf("") }
internal fun editErrorValue(editError: MutableState<String>) = editError.value
internal fun setEditError(editError: MutableState<String>, value: String) { editError.value = value }
@Composable private fun rememberRestartId() = remember { mutableStateOf("") }
private fun MutableState<String>.restartIdOf() = value
internal fun setRestartId(restartId: MutableState<String>, value: String) { restartId.value = value }
@Composable private fun rememberRestartD2() = remember { mutableStateOf("") }
private fun readRestartD2(restartD2: MutableState<String>) = restartD2.value
private fun setRestartD2(restartD2: MutableState<String>, value: String) { restartD2.value = value }
@Composable private fun rememberRestartError() = remember { mutableStateOf("") }
private fun readRestartError(restartError: MutableState<String>) = restartError.value
private fun setRestartError(restartError: MutableState<String>, value: String) { restartError.value = value }
@Composable private fun rememberStopAllDialog() = remember { mutableStateOf(false) }
private fun MutableState<Boolean>.stopAllDialogOf() = value
private fun MutableState<Boolean>.setStopAllDialog(value: Boolean) { this.value = value }
@Composable private fun rememberStopId() = remember { mutableStateOf("") }
private fun MutableState<String>.stopIdOf() = value
private fun MutableState<String>.setStopId(value: String) { this.value = value }
@Composable
private fun rememberPauseAllDialog() = remember { mutableStateOf(false) }

private fun MutableState<Boolean>.pauseAllDialogOf() = value
private fun MutableState<Boolean>.setPauseAllDialog(value: Boolean) { this.value = value }
@Composable
private fun rememberPauseMinutes() = remember { mutableStateOf("15") }

private fun MutableState<String>.getPauseMinutes() = value
private fun MutableState<String>.setPauseMinutes(value: String) { this.value = value }

private fun MutableState<Boolean>.notificationAllowedOf() = value
private fun MutableState<Boolean>.setNotificationAllowed(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.exactAllowedOf() = value
private fun MutableState<Boolean>.setExactAllowed(value: Boolean) { this.value = value }

/**
 * Top-level reload used by the helpers. Unlike the local refresh, it returns at once in previews
 * without touching the clock. Steps run as reconcile, reload records, update the clock, then both
 * permission flags, with == true turning a missing reminder into false. Any exception becomes a
 * load notice, and holders written before the failure keep their new values.
 */
internal fun refresh(
    preview: Boolean,
    reminder: RollReminder?,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>
) {
    if (preview) return
    try {
        reminder?.reconcile()
        records.setRecords(store.all())
        now.setNow(System.currentTimeMillis())
        notificationAllowed.setNotificationAllowed(reminder?.notificationsAllowed() == true)
        exactAllowed.setExactAllowed(reminder?.exactAllowed() == true)
    } catch (e: Exception) {
        notice.setNotice("Die gespeicherten Erinnerungen konnten nicht geladen werden. Bitte erneut versuchen.")
    }
}

/**
 * Two stages: if the pause call throws, the function returns without reloading. refresh catches
 * its own exceptions, so the second catch sees only what escapes it. minutes defaults to null,
 * which the callers use for a pause without a deadline.
 */
internal fun pauseMachines(
    reminder: RollReminder?,
    preview: Boolean,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
    ids: Set<String>,
    minutes: Int? = null
) {
    try {
        reminder?.pauseMachines(ids, minutes)
    } catch (e: Exception) {
        notice.setNotice("Pause konnte nicht gespeichert werden. Bitte erneut versuchen.")
        return
    }
    try {
        refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
    } catch (e: Exception) {
        notice.setNotice("Pause konnte nicht gespeichert werden. Bitte erneut versuchen.")
    }
}

/**
 * Same two-stage shape as pauseMachines, with the resume call and its own failure notice.
 */
internal fun resumeMachines(
    reminder: RollReminder?,
    preview: Boolean,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
    ids: Set<String>
) {
    try {
        reminder?.resumeMachines(ids)
    } catch (e: Exception) {
        notice.setNotice("Fortsetzen fehlgeschlagen. Bitte erneut versuchen.")
        return
    }
    try {
        refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
    } catch (e: Exception) {
        notice.setNotice("Fortsetzen fehlgeschlagen. Bitte erneut versuchen.")
    }
}

/**
 * Catches only a missing settings activity and turns it into a notice; any other exception from
 * startActivity reaches the caller.
 */
private fun launchSettings(context: Context, notice: MutableState<String>, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        notice.setNotice("Bitte die Berechtigung in den Android-App-Einstellungen f\u00fcr ZBV aktivieren.")
    }
}

/**
 * Returns the permission callback. It ignores the granted flag and instead reads both permissions
 * fresh through refresh, so the checks below always see the reloaded values. In previews refresh
 * does nothing, so the old flags decide.
 */
private fun onPermissionResult(
    preview: Boolean,
    reminder: RollReminder?,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
    exactDialog: MutableState<Boolean>
) = { _: Boolean ->
    refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
    if (notificationAllowed.notificationAllowedOf() && !exactAllowed.exactAllowedOf()) exactDialog.setExactDialog(true)
    if (!notificationAllowed.notificationAllowedOf()) notice.setNotice("Gespeichert. Bitte Benachrichtigungen erlauben.")
}

/**
 * Asks for the notification permission at most once through the system dialog, unless Android
 * reports that a rationale should be shown. In every other case it opens the app's notification
 * settings screen.
 */
internal fun requestNotifications(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>?,
    notificationAllowed: MutableState<Boolean>,
    notice: MutableState<String>
) {
    // The notificationAsked flag persists across launches in the "zbv" preferences file.
    val prefs = context.getSharedPreferences("zbv", Context.MODE_PRIVATE)
    // A context that is not an Activity yields null here, so the rationale check counts as false.
    val activity = context as? Activity
    // The system dialog is shown on the first request or when a rationale applies; otherwise open the app settings.
    if (Build.VERSION.SDK_INT >= 33 &&
        !notificationAllowed.notificationAllowedOf() &&
        (!prefs.getBoolean("notificationAsked", false) ||
            activity?.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) == true)
    ) {
        // The flag is set before launching; apply writes it asynchronously.
        prefs.edit().putBoolean("notificationAsked", true).apply()
        permissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        launchSettings(context, notice, intent)
    }
}

/**
 * Extension on DisposableEffectScope so it can return the onDispose result directly. It refreshes
 * on every ON_RESUME and requires a ComponentActivity context, while MachineSection only needs a
 * LifecycleOwner.
 */
private fun DisposableEffectScope.observeResume(
    context: Context,
    preview: Boolean,
    reminder: RollReminder?,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>
): DisposableEffectResult {
    val activity = context as? ComponentActivity
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
        }
    }
    activity?.lifecycle?.addObserver(observer)
    return onDispose { activity?.lifecycle?.removeObserver(observer) }
}

/**
 * The map is keyed by machine number, the same keys as cardHolders in MachineSection.
 */
private fun showCardsFor(scrollScope: CoroutineScope, cardRequests: Map<Int, BringIntoViewRequester>, record: MachineRecord) {
    // The scroll runs in a coroutine, because bringCardIntoView is launched on the given scope
    // instead of running inline.
    scrollScope.launch { cardRequests.bringCardIntoView(record) }
}

private fun onStopAllRequested(stopAllDialog: MutableState<Boolean>) { stopAllDialog.setStopAllDialog(true) }

/**
 * Removes a finished record and reloads. A failing dismissFinished skips the reload and shows a
 * notice instead.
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
        store.dismissFinished(record.id)
        refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
    } catch (e: Exception) {
        notice.setNotice("Eintrag konnte nicht entfernt werden.")
    }
}

/**
 * Thin wrapper that passes a non-null launcher to requestNotifications.
 */
private fun onRequestNotifications(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notificationAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
) = requestNotifications(context, permissionLauncher, notificationAllowed, notice)

private fun onOpenExactDialog(exactDialog: MutableState<Boolean>) = exactDialog.setExactDialog(true)

/**
 * Assign dialog body: a grid of machine chips writing into the shared selection, a hint that
 * depends on whether the chosen machine already has a visible record, and a warning when the roll
 * ends within the reminder lead time.
 */
@Composable
private fun MachineAssignContent(
    calculation: MachineCalculation,
    visibleRecords: List<MachineRecord>,
    selected: MutableIntState,
) {
    // Limited to 420 dp of height and scrollable, so long machine lists keep the dialog buttons on
    // screen.
    Column(
        modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Rollenende: ${timeText(calculation.endAt)}", fontSize = 16.sp)
        // chunked(4) splits the numbers into rows of four; ten numbers give rows of 4, 4 and 2,
        // and the last row is filled with two spacers.
        machineNumbers.chunked(4).forEach { rowNumbers ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowNumbers.forEach { number ->
                    val onClick = remember(selected, number) { { selected.setSelected(number) } }
                    FilterChip(
                        selected = readSelected(selected) == number,
                        onClick = onClick,
                        modifier = Modifier.weight(1f),
                        label = { Text(number.toString(), fontSize = 16.sp) },
                    )
                }
                // Pad a short last row so every chip keeps the same width.
                repeat(4 - rowNumbers.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // When the selected machine already has a current record, the hint warns that it will be
        // replaced; otherwise it describes the alarm.
        Text(
            text = if (visibleRecords.any { it.machine == readSelected(selected) }) {
                "Ersetzt den bisherigen Eintrag für Bahn ${readSelected(selected)}."
            } else {
                "Alarm: 15 min vorher."
            },
            color = dim,
            fontSize = 15.sp,
        )
        // Uses the wall clock read at composition time, not the ticking holder, so this check
        // updates only when the dialog recomposes. An end exactly LEAD_MS away already counts.
        if (calculation.endAt - System.currentTimeMillis() <= ReminderRules.LEAD_MS) {
            Text("Unter 15 min: sofortige Erinnerung.", color = accent, fontSize = 15.sp)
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
    // The click lambda is remembered with the listed keys and calls saveAssignment with all the
    // shared holders.
    val onClick = remember(selected, calculation, store, reminder, onAssignDismiss, notice, preview, context, permissionLauncher, exactDialog) { { saveAssignment(calculation, store, reminder, onAssignDismiss, selected, notice, preview, records, now, notificationAllowed, exactAllowed, context, permissionLauncher, exactDialog) } }
    TextButton(onClick = onClick) { Text("Zuweisen") }
}

// Save and restart helpers, plus the composables for the restart dialog content and its buttons.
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
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>?,
    showExactAlarmDialog: MutableState<Boolean>
) {
    // The steps run in this order: save the record, cancel the machine's reminder, close the
    // dialog, set the notice, reload, then decide on permission prompts. Reloading before the
    // checks means they read fresh permission flags.
    try {
        // Each assignment gets a fresh random UUID, so records for the same machine number never
        // share an id.
        val record = MachineRecord(
            id = UUID.randomUUID().toString(),
            machine = readSelected(selectedMachine),
            calculatedAt = calculation.calculatedAt,
            savedAt = System.currentTimeMillis(),
            endAt = calculation.endAt,
            parameters = calculation.parameters,
            result = calculation.result
        )
        store.save(record)
        // The reminder is cancelled by machine number, after the new record has been saved.
        reminder?.cancel(readSelected(selectedMachine))
        onAssignDismiss()
        notice.setNotice("Bahn ${readSelected(selectedMachine)} gespeichert.")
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
        // Checked after the reload. An already expired end replaces the success notice and skips
        // any permission prompt.
        if (record.endAt <= System.currentTimeMillis()) {
            notice.setNotice("Gespeichert. Laufzeit bereits abgelaufen.")
            return
        }

        // Notification permission comes first. Exact alarms are raised only when notifications are
        // allowed and more than LEAD_MS is left, so an end 1 ms inside the lead time gets no
        // exact-alarm dialog.
        if (!notificationAllowed.notificationAllowedOf()) {
            requestNotifications(
                context,
                notificationPermissionLauncher,
                notificationAllowed,
                notice
            )
        } else if (!exactAlarmAllowed.exactAllowedOf() &&
            record.endAt - System.currentTimeMillis() > ReminderRules.LEAD_MS
        ) {
            showExactAlarmDialog.setExactDialog(true)
        }
    } catch (_: Exception) {
        // Any failure, including one thrown before the save, ends in the same retry notice; the
        // dialog stays open only if the failure came before onAssignDismiss ran.
        notice.setNotice("Speichern fehlgeschlagen. Bitte erneut versuchen.")
    }
}

@Composable
private fun assignDismissButton(onAssignDismiss: () -> Unit) {
    TextButton(onClick = onAssignDismiss) { Text("Abbrechen") }
}

/**
 * For String holders, "" stands for no restart target.
 */
private fun clearRestartId(restartId: MutableState<String>) {
    setRestartId(restartId, "")
}

@Composable
private fun resumeTitle(record: MachineRecord) {
    Text("Bahn ${record.machine} fortsetzen")
}

/**
 * Restart dialog body. The field is marked as an error only when it holds text but no proposal
 * could be built, so an empty field is not flagged.
 */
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
            // Integer division truncates here, unlike the rounding up used on the cards: 89_999 ms
            // left shows 1 min.
            val runtime = (proposal.endAt - nowValue(now)) / 60_000L
            Text("Laufzeit: $runtime min", color = accent)
            Text("Ende: ${timeText(proposal.endAt)}")
            Text("Erinnerung: 15 min vor Ende.", color = dim, fontSize = 15.sp)
        } else {
            // The fallback message depends on whether the record has inputs, or whether
            // MachineInputs.fromParameters can rebuild them from the stored parameter text.
            Text(
                if ((record.inputs ?: MachineInputs.fromParameters(record.parameters)) == null) {
                    "Parameter fehlen. Bitte Laufzeit neu berechnen und speichern."
                } else {
                    "Bitte D2 in cm eingeben."
                },
                color = dim
            )
        }
        // Red warning when the restart would replace a running roll on the same machine.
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
    reminder: RollReminder,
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
    // The button is enabled only while a proposal exists; all work is done in restartOnClick with
    // the holders passed through.
    TextButton(
        onClick = {
            restartOnClick(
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

@Composable
private fun clearEditIdButton(editId: MutableState<String>) {
    // Cancel button that resets the edit target to "".
    TextButton({ clearEditId(editId) }) { Text("Abbrechen") }
}

private fun clearEditId(editId: MutableState<String>) {
    setEditId(editId, "")
}

private fun dismissPauseAllDialog(pauseAllDialog: MutableState<Boolean>) {
    pauseAllDialog.setPauseAllDialog(false)
}

/**
 * Pause-minutes field with a helper text that changes with the input. Invalid input shows the
 * range, blank input shows the manual-resume text, and a number shows the auto-resume text.
 */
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
        Text(
            when {
                !valid -> "Bitte 1–10080 Minuten eingeben."
                pauseMinutes.getPauseMinutes().isBlank() -> "Bis zum manuellen Fortsetzen."
                else -> "Danach automatisch fortsetzen. Leer lassen: unbegrenzte Pause."
            },
            color = dim,
            fontSize = 15.sp
        )
    }
}

// Accepts only inputs of at most five digits; anything else is ignored.
private fun MutableState<String>.onPauseMinutesChanged(value: String) {
    // For example "120" is taken, while "12a" and "123456" are dropped, leaving the old text. ""
    // passes, because all is true on an empty string, so the field can be cleared.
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
    // Enabled only for valid input; the actual pausing happens in confirmPauseAll.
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

/**
 * Pauses every running record whose state is "ACTIVE" using the current wall clock, then closes
 * the dialog. It closes even when pauseMachines reported a failure through the notice.
 */
private fun confirmPauseAll(
    visibleRecords: List<MachineRecord>,
    enteredMinutes: Int?,
    pauseMinutes: MutableState<String>,
    reminder: RollReminder?,
    preview: Boolean,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>,
    pauseAllDialog: MutableState<Boolean>
) {
    // runningMachines decides which records are running; the state filter then drops any that are
    // not "ACTIVE".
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
    // Runs after pauseMachines has returned, regardless of its outcome.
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

/**
 * The dialog is closed first. On API 31 or later the exact-alarm settings page for this package is
 * opened through launchSettings; on older versions nothing else happens.
 */
private fun openExactAlarmSettings(context: Context, exactDialog: MutableState<Boolean>, notice: MutableState<String>) {
    exactDialog.setExactDialog(false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        launchSettings(
            context,
            notice,
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
        )
    }
}

// Buttons, texts and confirmation actions of the machine section dialogs:
// exact alarm, details, stop all and stop single machine.

@Composable
private fun exactDialogButton(exactDialog: MutableState<Boolean>) { TextButton(onClick = { exactDialog.value = false }) { Text("OK") } }

/**
 * "Bahn " + Int compiles because String.plus accepts any value and uses its string form.
 */
@Composable
private fun machineLabel(record: MachineRecord) {
    Text("Bahn "+record.machine)
}

/**
 * Details body with three cases: finished, paused and running. A paused record shows the rest
 * rounded up to whole minutes, and with a deadline also the resume time and projected end. A
 * running record shows its end.
 */
@Composable
private fun recordDetailsColumn(record: MachineRecord, now: MutableLongState) {
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if(ReminderRules.canDismiss(record, now.longValue)) Text("Beendet", color = LocalZbvPalette.current.purple)
        else Text(if(record.state=="PAUSED") "Pause ~ Rest: ${ceil(ReminderRules.remainingMs(record, now.longValue)/60_000.0).toLong()} min"+(if(record.pauseUntil>0L) "\nFortsetzen: ${timeText(record.pauseUntil)}"+"\nNeues Ende: ${timeText(ReminderRules.projectedEnd(record, now.longValue))}" else "") else "Rollenende: ${timeText(record.endAt)}")
        // The stored parameter text is shown as is.
        Text(record.parameters, color = dim)
    }
}

/**
 * Closes the details dialog by writing "".
 */
@Composable private fun detailsButton(detailsId: MutableState<String>) { TextButton({detailsId.value=""}){Text("Schließen")} }

@Composable
private fun stopAllButton(reminder: RollReminder?, stopAllDialog: MutableState<Boolean>, preview: Boolean, store: MachineStore, notice: MutableState<String>, records: MutableState<List<MachineRecord>>, now: MutableLongState, notificationAllowed: MutableState<Boolean>, exactAllowed: MutableState<Boolean>) { TextButton(onClick = { try { reminder?.stopAll()
                            stopAllDialog.value=false; refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice); notice.value="Alle Maschinen und Erinnerungen gestoppt." } catch (e: Exception) { notice.value="Stoppen fehlgeschlagen. Bitte erneut versuchen." } }) { Text("Alles stoppen") } }

@Composable
private fun stopAllDialogButton(stopAllDialog: MutableState<Boolean>) { TextButton({stopAllDialog.value=false}){Text("Abbrechen")} }

/**
 * Confirmation text naming the machine whose alarm would be stopped.
 */
@Composable private fun stopQuestionText(record: MachineRecord) { Text("Alarm für Bahn "+record.machine+" stoppen?") }

// Stops the record and its reminder, then reloads; a failure is shown as a notice.
@Composable private fun StopReminderButton(store: MachineStore, record: MachineRecord, reminder: RollReminder?, stopId: MutableState<String>, preview: Boolean, notice: MutableState<String>, records: MutableState<List<MachineRecord>>, now: MutableLongState, notificationAllowed: MutableState<Boolean>, exactAllowed: MutableState<Boolean>) {
    // The steps run in this order; an exception at any point skips the rest, so the stop id stays
    // set and the dialog stays open.
    TextButton({ try { store.stop(record.id); reminder?.cancel(record.machine); stopId.setStopId(""); refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice) } catch (_: Exception) { notice.setNotice("Die Erinnerung konnte nicht gestoppt werden.") } }) {}
}
/**
 * Cancel button that resets the stop target to "".
 */
@Composable private fun ClearStopButton(stopId: MutableState<String>) = TextButton({ stopId.setStopId("") }) {}

@Preview(showBackground = true)
@Composable
private fun MachineAssignmentPreview() {
    MaterialTheme(colorScheme = darkColorScheme(primary = accent)) {}
}

@Preview(showBackground = true)
@Composable
private fun MachinePausePreview() {
    // Both preview records are built from the same start time, so their countdowns line up.
    val start = System.currentTimeMillis()
    // The 40 * 60_000 = 2_400_000 ms value is 40 minutes after start.
    val active = MachineRecord("preview-1", 1, start, start, start + 40 * 60_000L, "PET", "40 min")
    // The second record comes from a copy of the first, passed to ReminderRules.pause with start
    // and 15.
    val paused = ReminderRules.pause(active.copy("preview-12", 12), start, 15)
    MaterialTheme(colorScheme = darkColorScheme(primary = accent)) {
        Surface(color = LocalZbvPalette.current.bg) {
            Column(
                Modifier.fillMaxSize().background(LocalZbvPalette.current.bg).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Runs in inspection mode under the preview tool, so MachineSection shows these
                // two records instead of reading the store and creates no reminder.
                MachineSection(null, false, {}, dashboard = true, previewRecords = listOf(active, paused))
                AppCredit(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
