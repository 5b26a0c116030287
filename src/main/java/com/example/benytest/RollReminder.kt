/*
 * Schedules and posts one reminder per machine for the records held in MachineStore. Each public
 * change first updates the store under a process-wide lock. It then cancels the affected machine's
 * alarm and notification and calls reconcile, which works out from the store which machines still
 * need an alarm or a notification. A fired alarm reaches receive through RollAlarmReceiver, and
 * receive runs reconcile again only if the matching record is still managed. The machine number is
 * the request code for both PendingIntents and the notification id, so each machine has at most
 * one alarm and one notification.
 */
package com.example.benytest

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.math.ceil

class RollReminder(private val context: Context) {

    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val store = MachineStore(context)

    /**
     * Runs on every construction; recreating a channel with the same id keeps any importance the
     * user has changed.
     */
    init {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Folien-Erinnerungen",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Erinnerung 15 Minuten vor dem berechneten Rollenende"
                enableVibration(true)
            }
        )
    }

    /**
     * The runtime permission matters only from API 33. If the channel is missing, its importance
     * is null, which is not IMPORTANCE_NONE, so it counts as allowed.
     */
    fun notificationsAllowed(): Boolean =
        (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE

    fun exactAllowed(): Boolean =
        Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()

    /**
     * Extras are not part of PendingIntent matching, so the default id still targets the same
     * alarm as a scheduled one. FLAG_UPDATE_CURRENT replaces the stored extras.
     */
    private fun alarmIntent(machine: Int, id: String = "") =
        PendingIntent.getBroadcast(
            context, machine,
            Intent(context, RollAlarmReceiver::class.java)
                .setAction("com.example.benytest.ROLL_REMINDER")
                .putExtra("recordId", id)
                .putExtra("machine", machine),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun cancel(machine: Int) {
        alarms.cancel(alarmIntent(machine))
        manager.cancel(machine)
    }

    /**
     * Stops the store first, so the reconcile triggered by a pending alarm finds nothing to
     * reschedule; cancelAll also removes notifications not keyed by a known machine.
     */
    fun stopAll() = synchronized(lock) {
        store.stopAll()
        machineNumbers.forEach(::cancel)
        manager.cancelAll()
    }

    fun editD2(id: String, buildCm: Double) = synchronized(lock) {
        val record = store.editD2(id, buildCm)
        cancel(record.machine)
        reconcile()
    }

    fun restart(id: String, buildCm: Double) = synchronized(lock) {
        val record = store.restart(id, buildCm)
        cancel(record.machine)
        reconcile()
    }

    fun pauseMachines(ids: Set<String>, minutes: Int? = null) = synchronized(lock) {
        store.pause(ids, minutes)
        // Ids missing from the store are skipped when looking up machine numbers to cancel.
        store.all().filter { it.id in ids }.forEach { cancel(it.machine) }
        reconcile()
    }

    fun resumeMachines(ids: Set<String>) = synchronized(lock) {
        store.resume(ids)
        store.all().filter { it.id in ids }.forEach { cancel(it.machine) }
        reconcile()
    }

    fun reconcile() = synchronized(lock) {
        val now = System.currentTimeMillis()
        val running = ReminderRules.runningMachines(store.all(), now)
        // Notifications of machines that are no longer running are removed, but their alarms are
        // handled below.
        machineNumbers.filter { machine -> running.none { it.machine == machine } }
            .forEach(manager::cancel)
        // Records already notified (notifiedAt not 0) or without a next alarm time get no alarm.
        val scheduled = running.filter {
            it.notifiedAt == 0L && ReminderRules.nextAlarm(it) != null
        }
        machineNumbers.filter { machine -> scheduled.none { it.machine == machine } }
            .forEach { alarms.cancel(alarmIntent(it)) }
        for (rec in scheduled) {
            // The record stays unnotified, so a later reconcile can schedule it again once
            // notifications are allowed.
            if (!notificationsAllowed()) {
                alarms.cancel(alarmIntent(rec.machine, rec.id))
                continue
            }
            // Due records are notified immediately instead of getting an alarm.
            if (ReminderRules.isDue(rec, now)) {
                notify(rec, now)
                continue
            }
            val intent = alarmIntent(rec.machine, rec.id)
            val next = ReminderRules.nextAlarm(rec) ?: continue
            // Falls back to an inexact alarm when exact alarms are not permitted or the exact call
            // throws, for example when the permission is revoked after the check.
            try {
                if (exactAllowed()) alarms.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, next, intent
                )
                else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent)
            } catch (_: SecurityException) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent)
            }
        }
    }

    fun receive(machine: Int, id: String) = synchronized(lock) {
        val rec = store.all().firstOrNull {
            // An alarm whose record id no longer matches the machine's record is ignored.
            it.machine == machine && it.id == id && ReminderRules.managed(it)
        }
        if (rec != null) reconcile()
    }

    private fun notify(rec: MachineRecord, now: Long) {
        if (!notificationsAllowed()) return
        // Rounds the time left up to whole minutes: 150,000 ms left gives 2.5, shown as 3. A past
        // end time still shows 1.
        val minutes = ceil((rec.endAt - now) / 60_000.0)
            .toLong()
            .coerceAtLeast(1)
        val open = PendingIntent.getActivity(
            context, rec.machine,
            Intent(context, MainActivity::class.java)
                .putExtra("openMachines", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val body = "Folie endet in ca. $minutes Minuten."
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_roll_notification)
            .setContentTitle("Maschine ${rec.machine} ~ Folienwechsel")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter((rec.endAt - now).coerceAtLeast(1))
            .build()
        try {
            manager.notify(rec.machine, notification)
            // Marked only after a successful post, so a SecurityException leaves the record
            // unnotified for a later retry.
            store.markNotified(rec.id, now)
        } catch (_: SecurityException) {
        }
    }

    companion object {
        const val CHANNEL = "foil_end_reminders"
        // Static, because every RollReminder instance must serialize
        // reconciliation against every other instance in the same process.
        private val lock = Any()
    }
}
