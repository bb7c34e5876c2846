package com.misafen.tdahremember.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.misafen.tdahremember.data.DoseLog

/**
 * Receives the alarms of AlarmScheduler (DUE, NAG, TEST) and the two actions of Notif's alert.
 * TdahApp has loaded Repo by the time it runs.
 */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val id = i.getStringExtra("id") ?: ""
        when (i.action) {
            "com.misafen.tdahremember.TAKEN" -> AlarmScheduler.taken(ctx, i.getStringExtra("dose_id") ?: "")
            "com.misafen.tdahremember.SNOOZE" -> AlarmScheduler.snooze(ctx, i.getStringExtra("dose_id") ?: "", 10)
            AlarmScheduler.DUE -> AlarmScheduler.due(ctx, id, i.getLongExtra("at", 0L))
            AlarmScheduler.NAG -> AlarmScheduler.nag(ctx, id)
            AlarmScheduler.TEST -> AlarmScheduler.fire(
                ctx, DoseLog(id, name = i.getStringExtra("name") ?: "", scheduledAt = i.getLongExtra("at", 0L))
            )
        }
    }
}
