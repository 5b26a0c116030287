/*
 * Forwards each alarm broadcast to a new RollReminder with the machine number and record id; a
 * missing machine extra becomes -1.
 */
package com.example.benytest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RollAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        RollReminder(context).receive(intent.getIntExtra("machine", -1),
            intent.getStringExtra("recordId").orEmpty())
    }
}
