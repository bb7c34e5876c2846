package com.misafen.tdahremember.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.misafen.tdahremember.data.DoseLog
import com.misafen.tdahremember.data.DoseStatus
import com.misafen.tdahremember.data.Reminder
import com.misafen.tdahremember.data.Repo
import com.misafen.tdahremember.notify.Notif
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Sets the AlarmManager alarms that make doses due and nag, and applies what ActionReceiver and
 * AlarmActivity receive. Each reminder has one alarm (its next due time) and each dose one nag.
 */
object AlarmScheduler {
    const val DUE = "com.misafen.tdahremember.DUE"
    const val NAG = "com.misafen.tdahremember.NAG"
    const val TEST = "com.misafen.tdahremember.TEST"
    /** Minutes after scheduledAt during which a dose may still be confirmed before it is MISSED. */
    const val WINDOW_MIN = 60
    private const val MIN = 60_000L

    /** Arms the next due time of every active reminder and the nags of pending doses. */
    fun scheduleAll(ctx: Context) {
        val d = Repo.data.value
        if (!d.notifyOn) return
        val now = System.currentTimeMillis()
        d.reminders.filter { rings(it) }.forEach { schedule(ctx, it, now) }
        Repo.pendingDoses().forEach { arm(ctx, now + nagMin(it) * MIN, NAG, it.id) }
    }

    private fun rings(r: Reminder) = r.active && !r.completed && Repo.data.value.notifyOn

    private fun schedule(ctx: Context, r: Reminder, after: Long) {
        val at = nextDue(r, after) ?: return
        arm(ctx, at, DUE, r.id) { putExtra("at", at) }
    }

    /**
     * The first of r's times after [after]: on its days (1..7 = Monday..Sunday) when everyDays is
     * 0, else every everyDays days from startDay (today when it is blank). Null if none in a year.
     */
    fun nextDue(r: Reminder, after: Long): Long? {
        val zone = ZoneId.systemDefault()
        val from = Instant.ofEpochMilli(after).atZone(zone).toLocalDateTime()
        val times = r.times.mapNotNull { runCatching { LocalTime.parse(it) }.getOrNull() }
        val start = runCatching { LocalDate.parse(r.startDay) }.getOrElse { from.toLocalDate() }
        for (i in 0L..366L) {
            val day = from.toLocalDate().plusDays(i)
            val on = if (r.everyDays > 0) {
                !day.isBefore(start) && ChronoUnit.DAYS.between(start, day) % r.everyDays == 0L
            } else day.dayOfWeek.value in r.days
            if (!on) continue
            val t = times.map { day.atTime(it) }.filter { it.isAfter(from) }.minOrNull() ?: continue
            return t.atZone(zone).toInstant().toEpochMilli()
        }
        return null
    }

    /** The reminder's alarm went off: stores its dose, alerts, and arms the nag and the next time. */
    fun due(ctx: Context, reminderId: String, at: Long) {
        val r = Repo.reminder(reminderId)?.takeIf { rings(it) } ?: return
        fire(ctx, DoseLog("${r.id}@$at", r.id, r.name, r.dose, at))
        schedule(ctx, r, at)
    }

    /** Stores the dose as due, shows its alert and arms its first nag. */
    fun fire(ctx: Context, dose: DoseLog) {
        Repo.upsertDose(dose)
        Notif.showDue(ctx, dose, 0)
        arm(ctx, System.currentTimeMillis() + nagMin(dose) * MIN, NAG, dose.id)
    }

    /** Re-alerts an unconfirmed dose with its count, or marks it MISSED once its window passed. */
    fun nag(ctx: Context, doseId: String) {
        val dose = Repo.dose(doseId) ?: return
        if (!Repo.data.value.notifyOn || dose !in Repo.pendingDoses()) return
        val now = System.currentTimeMillis()
        if (now >= dose.scheduledAt + WINDOW_MIN * MIN) {
            val missed = dose.copy(status = DoseStatus.MISSED)
            Repo.upsertDose(missed)
            Notif.showMissed(ctx, missed)
            return
        }
        val n = dose.copy(nagCount = dose.nagCount + 1)
        Repo.upsertDose(n)
        Notif.showDue(ctx, n, n.nagCount)
        arm(ctx, now + nagMin(n) * MIN, NAG, n.id)
    }

    /** The alert goes even when the dose is no longer stored (its reminder was deleted). */
    fun taken(ctx: Context, doseId: String) {
        Notif.cancel(ctx, doseId)
        val dose = Repo.dose(doseId) ?: return
        Repo.upsertDose(dose.copy(status = DoseStatus.TAKEN, takenAt = System.currentTimeMillis()))
    }

    /** Cancels the alert and brings it back in [minutes], replacing the dose's pending nag. */
    fun snooze(ctx: Context, doseId: String, minutes: Int) {
        Notif.cancel(ctx, doseId)
        val dose = Repo.dose(doseId) ?: return
        Repo.upsertDose(dose.copy(status = DoseStatus.SNOOZED))
        arm(ctx, System.currentTimeMillis() + minutes * MIN, NAG, doseId)
    }

    private fun nagMin(d: DoseLog) = Repo.reminder(d.reminderId)?.nagEveryMin ?: 3

    /** One alarm per action and id: arming again replaces it. */
    fun arm(ctx: Context, at: Long, action: String, id: String, extras: Intent.() -> Unit = {}) {
        val intent = Intent(ctx, ActionReceiver::class.java).apply {
            this.action = action
            data = Uri.parse("tdah://$action/$id")
            putExtra("id", id)
            extras()
        }
        val pi = PendingIntent.getBroadcast(
            ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val am = ctx.getSystemService(AlarmManager::class.java)
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }
}
