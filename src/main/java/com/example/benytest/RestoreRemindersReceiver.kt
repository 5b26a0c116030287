/*
 * When the device boots, the app is updated, or exact-alarm permission changes, this rebuilds
 * reminders through RollReminder.reconcile. It ignores other broadcasts.
 */
package com.example.benytest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RestoreRemindersReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")) RollReminder(context).reconcile()
    }
}
