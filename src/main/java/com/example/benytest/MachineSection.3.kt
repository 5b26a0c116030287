package com.example.benytest

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun MutableState<List<MachineRecord>>.recordsOf() = value
private fun MutableState<List<MachineRecord>>.setRecords(value: List<MachineRecord>) { this.value = value }
private fun MutableLongState.nowOf() = longValue
private fun MutableLongState.setNow(value: Long) { longValue = value }
@Composable private fun rememberSelectedState() = remember { mutableIntStateOf(1) }
private fun MutableIntState.selectedOf() = intValue
private fun MutableIntState.setSelected(value: Int) { intValue = value }
@Composable private fun rememberNotice() = remember { mutableStateOf("") }
private fun MutableState<String>.noticeOf() = value
private fun MutableState<String>.setNotice(value: String) { this.value = value }
@Composable private fun rememberExactDialog() = remember { mutableStateOf(false) }
private fun MutableState<Boolean>.exactDialogOf() = value
private fun MutableState<Boolean>.setExactDialog(value: Boolean) { this.value = value }
@Composable private fun rememberDetailsId() = remember { mutableStateOf("") }
private fun MutableState<String>.detailsIdOf() = value
private fun MutableState<String>.setDetailsId(value: String) { this.value = value }
@Composable private fun rememberEditId() = remember { mutableStateOf("") }
private fun MutableState<String>.editIdOf() = value
private fun MutableState<String>.setEditId(value: String) { this.value = value }
@Composable private fun rememberEditD2() = remember { mutableStateOf("") }
private fun MutableState<String>.editD2Of() = value
private fun MutableState<String>.setEditD2(value: String) { this.value = value }
@Composable private fun rememberEditError() = remember { mutableStateOf("") }
private fun MutableState<String>.editErrorOf() = value
private fun MutableState<String>.setEditError(value: String) { this.value = value }
@Composable private fun rememberRestartId() = remember { mutableStateOf("") }
private fun MutableState<String>.restartIdOf() = value
private fun MutableState<String>.setRestartId(value: String) { this.value = value }
@Composable private fun rememberRestartD2() = remember { mutableStateOf("") }
private fun MutableState<String>.restartD2Of() = value
private fun MutableState<String>.setRestartD2(value: String) { this.value = value }
@Composable private fun rememberRestartError() = remember { mutableStateOf("") }
private fun MutableState<String>.restartErrorOf() = value
private fun MutableState<String>.setRestartError(value: String) { this.value = value }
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

private fun MutableState<String>.pauseMinutesOf() = value
private fun MutableState<String>.setPauseMinutes(value: String) { this.value = value }

private fun MutableState<Boolean>.notificationAllowedOf() = value
private fun MutableState<Boolean>.setNotificationAllowed(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.exactAllowedOf() = value
private fun MutableState<Boolean>.setExactAllowed(value: Boolean) { this.value = value }

private fun refresh(
    preview: Boolean,
    reminder: RollReminder?,
    store: MachineStore,
    records: MutableState<List<MachineRecord>>,
    now: MutableLongState,
    notificationAllowed: MutableState<Boolean>,
    exactAllowed: MutableState<Boolean>,
    notice: MutableState<String>
) {
    // In preview mode nothing is loaded, so store and reminder are never touched and the state
    // keeps its initial values.
    if (preview) return
    try {
        // Reconcile runs before reading the store, so the records shown reflect whatever reconcile
        // changed.
        reminder?.reconcile()
        records.setRecords(store.all())
        now.setNow(System.currentTimeMillis())
        // A null reminder counts as not allowed for both flags, because only an exact true passes
        // the comparison.
        notificationAllowed.setNotificationAllowed(reminder?.notificationsAllowed() == true)
        exactAllowed.setExactAllowed(reminder?.exactAllowed() == true)
    } catch (e: Exception) {
        notice.setNotice("Die gespeicherten Erinnerungen konnten nicht geladen werden. Bitte erneut versuchen.")
    }
}

private fun pauseMachines(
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
    // A failed pause returns early, so no refresh runs and the list keeps showing the state from
    // before the attempt.
    try {
        // With a null reminder nothing is paused, yet the refresh below still runs.
        reminder?.pauseMachines(ids, minutes)
    } catch (e: Exception) {
        notice.setNotice("Pause konnte nicht gespeichert werden. Bitte erneut versuchen.")
        return
    }
    // refresh catches its own exceptions, so this handler only sees failures thrown outside that
    // inner try.
    try {
        refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
    } catch (e: Exception) {
        notice.setNotice("Pause konnte nicht gespeichert werden. Bitte erneut versuchen.")
    }
}

private fun resumeMachines(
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
    // A failed resume returns early, skipping the refresh, the same way pauseMachines does.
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

private fun launchSettings(context: Context, notice: MutableState<String>, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        notice.setNotice("Bitte die Berechtigung in den Android-App-Einstellungen f\u00fcr ZBV aktivieren.")
    }
}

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

private fun requestNotifications(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>?,
    notificationAllowed: MutableState<Boolean>,
    notice: MutableState<String>
) {
    // The "notificationAsked" flag persists across launches, so after the first request the dialog
    // returns only when Android reports a rationale.
    val prefs = context.getSharedPreferences("zbv", Context.MODE_PRIVATE)
    val activity = context as? Activity
    // The system dialog is shown on the first request or when a rationale applies; otherwise open the app settings.
    if (Build.VERSION.SDK_INT >= 33 &&
        !notificationAllowed.notificationAllowedOf() &&
        (!prefs.getBoolean("notificationAsked", false) ||
            activity?.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) == true)
    ) {
        // The flag is written before launching, so it is set even when the launcher is null and no
        // dialog appears.
        prefs.edit().putBoolean("notificationAsked", true).apply()
        // With a null launcher nothing is shown and no result callback follows.
        permissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        launchSettings(context, notice, intent)
    }
}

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
    // If the context is not a ComponentActivity nothing is observed, and onDispose has nothing to
    // remove.
    val activity = context as? ComponentActivity
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            refresh(preview, reminder, store, records, now, notificationAllowed, exactAllowed, notice)
        }
    }
    activity?.lifecycle?.addObserver(observer)
    // The observer is removed on dispose so a discarded composition does not keep updating its
    // state.
    return onDispose { activity?.lifecycle?.removeObserver(observer) }
}

private fun showCardsFor(scrollScope: CoroutineScope, cardRequests: Map<String, () -> Unit>, record: MachineRecord) {
    // The scroll runs in a coroutine, because showCardRequest is launched on the given scope
    // instead of running inline.
    scrollScope.launch { showCardRequest(cardRequests, record) }
}

private fun onStopAllRequested(stopAllDialog: MutableState<Boolean>) { stopAllDialog.setStopAllDialog(true) }
