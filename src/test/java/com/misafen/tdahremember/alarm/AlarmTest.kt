/*
 * Tests AlarmScheduler, ActionReceiver and AlarmActivity through Robolectric's shadow AlarmManager
 * and NotificationManager. It fires alarms by hand and drains the main looper so that broadcasts
 * and activities finish before each assertion. comeDue is the common starting point: it stores a
 * reminder, arms everything and fires the DUE alarm, which leaves one pending dose and one posted
 * notification. The last two tests call nextDue directly with fixed local date-times.
 */
package com.misafen.tdahremember.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.misafen.tdahremember.data.DoseLog
import com.misafen.tdahremember.data.DoseStatus
import com.misafen.tdahremember.data.Reminder
import com.misafen.tdahremember.data.Repo
import com.misafen.tdahremember.jsonFile
import com.misafen.tdahremember.restartRepo
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    /**
     * An empty compose rule, because single tests launch AlarmActivity through ActivityScenario
     * instead of starting an activity for every test.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private lateinit var ctx: Context
    /**
     * These are getters, so each use reads the shadow service of the current context.
     */
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val shown get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

    /**
     * Same reset as in RemindersTest: delete the data file, then reload Repo.
     */
    @Before fun fresh() {
        ctx = ApplicationProvider.getApplicationContext()
        jsonFile(ctx).delete()
        restartRepo()
    }

    /**
     * Picks the last scheduled alarm of the given action, which is the one armed most recently.
     */
    private fun alarm(action: String): ShadowAlarmManager.ScheduledAlarm =
        alarms.scheduledAlarms.last { shadowOf(it.operation).savedIntent.action == action }

    /**
     * Fires the alarm and then idles the main looper, so the broadcast has reached ActionReceiver
     * before the test asserts.
     */
    private fun fire(action: String) {
        alarms.fireAlarm(alarm(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sends the PendingIntent of a notification action, as tapping its button would.
     */
    private fun send(action: Notification.Action) {
        action.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A reminder that comes due: its alarm goes off and its dose is stored. */
    private fun comeDue(): DoseLog {
        // The reminder gets no times or days here, so it depends on Reminder's defaults to have a
        // next due time. nagEveryMin = 5 sets the delay before the first nag.
        Repo.upsert(Reminder(name = "Vitamina D", dose = "1 cápsula", nagEveryMin = 5))
        AlarmScheduler.scheduleAll(ctx)
        fire(AlarmScheduler.DUE)
        return Repo.pendingDoses().single()
    }

    @Test fun due_storesPendingDose_andPostsAlarmWithTwoActions() {
        val dose = comeDue()
        assertEquals("Vitamina D" to "1 cápsula", dose.name to dose.dose)
        val n = shown.single()
        assertEquals("\uD83D\uDC8A Hora de: Vitamina D", n.title)
        assertEquals(2, n.actions.size)
        assertNotNull(n.fullScreenIntent)
        // The nag 5 minutes on and the reminder's next time are both armed.
        assertTrue(alarm(AlarmScheduler.NAG).triggerAtTime - System.currentTimeMillis() in 290_000..300_000)
        // The next DUE is armed starting from the dose's own time, so it must fall after
        // scheduledAt.
        assertTrue(alarm(AlarmScheduler.DUE).triggerAtTime > dose.scheduledAt)
    }

    /**
     * The first NAG raises nagCount to 1 and replaces the alert. The test then moves scheduledAt
     * back 61 minutes, so the next NAG falls past the 60-minute window and marks the dose MISSED.
     */
    @Test fun nag_postsCount_untilWindowPasses_thenMissed() {
        val dose = comeDue()
        fire(AlarmScheduler.NAG)
        assertEquals("\uD83D\uDE24 Aviso #1 · Vitamina D", shown.single().title)
        assertEquals(1, Repo.dose(dose.id)!!.nagCount)
        // WINDOW_MIN + 1 = 61 minutes, which is 3,660,000 ms before now.
        val late = System.currentTimeMillis() - (AlarmScheduler.WINDOW_MIN + 1) * 60_000L
        Repo.upsertDose(Repo.dose(dose.id)!!.copy(scheduledAt = late))
        fire(AlarmScheduler.NAG)
        assertEquals(DoseStatus.MISSED, Repo.dose(dose.id)!!.status)
        assertEquals("❌ Se te pasó: Vitamina D", shown.single().title)
    }

    /**
     * actions[0] is the taken action. Afterwards the dose is no longer pending, so the NAG that is
     * still armed posts nothing.
     */
    @Test fun taken_endsAlertAndNags() {
        val dose = comeDue()
        send(shown.single().actions[0])
        val taken = Repo.dose(dose.id)!!
        assertEquals(DoseStatus.TAKEN, taken.status)
        assertNotNull(taken.takenAt)
        fire(AlarmScheduler.NAG)
        assertTrue(shown.isEmpty())
    }

    /**
     * actions[1] snoozes for 10 minutes (590_000..600_000 ms). The NAG that fires then is counted
     * as the first nag.
     */
    @Test fun snooze_cancelsAndAlertsAgainIn10Minutes() {
        val dose = comeDue()
        send(shown.single().actions[1])
        assertEquals(DoseStatus.SNOOZED, Repo.dose(dose.id)!!.status)
        assertTrue(shown.isEmpty())
        assertTrue(alarm(AlarmScheduler.NAG).triggerAtTime - System.currentTimeMillis() in 590_000..600_000)
        fire(AlarmScheduler.NAG)
        assertEquals("\uD83D\uDE24 Aviso #1 · Vitamina D", shown.single().title)
    }

    /**
     * Launches AlarmActivity with the intent saved in the notification's full-screen
     * PendingIntent, and checks that it shows the reminder's name and dose.
     */
    private fun openAlarmScreen(): ActivityScenario<AlarmActivity> {
        val full = shadowOf(shown.single().fullScreenIntent).savedIntent
        return ActivityScenario.launch<AlarmActivity>(full).also {
            ui.onNodeWithText("Vitamina D").assertExists()
            ui.onNodeWithText("1 cápsula").assertExists()
        }
    }

    /**
     * The screen's confirm button marks the dose TAKEN, clears the notification and finishes the
     * activity.
     */
    @Test fun alarmScreen_taken_confirmsAndCloses() {
        val dose = comeDue()
        val screen = openAlarmScreen()
        ui.onNodeWithText("✓ YA LO TOMÉ").performClick()
        assertEquals(DoseStatus.TAKEN, Repo.dose(dose.id)!!.status)
        assertTrue(shown.isEmpty())
        screen.onActivity { assertTrue(it.isFinishing) }
    }

    /**
     * The screen's snooze lasts 5 minutes, unlike the notification action's 10.
     */
    @Test fun alarmScreen_snooze_5Minutes() {
        val dose = comeDue()
        openAlarmScreen()
        ui.onNodeWithText("⏰ Recordar en 5 min").performClick()
        assertEquals(DoseStatus.SNOOZED, Repo.dose(dose.id)!!.status)
        assertTrue(alarm(AlarmScheduler.NAG).triggerAtTime - System.currentTimeMillis() in 290_000..300_000)
    }

    /**
     * A dose id that Repo does not hold makes the activity end straight away.
     */
    @Test fun alarmScreen_unknownDose_closes() {
        val intent = Intent(ctx, AlarmActivity::class.java).putExtra("dose_id", "nada")
        assertEquals(Lifecycle.State.DESTROYED, ActivityScenario.launch<AlarmActivity>(intent).state)
    }

    /**
     * With notifyOn false, the DUE alarm armed earlier stores and shows nothing. scheduleAll then
     * returns before arming anything, which leaves no alarms.
     */
    @Test fun switchOff_nothingRings() {
        Repo.upsert(Reminder(name = "Vitamina D"))
        AlarmScheduler.scheduleAll(ctx)
        Repo.setNotifyOn(false)
        fire(AlarmScheduler.DUE)
        assertTrue(shown.isEmpty() && Repo.pendingDoses().isEmpty())
        AlarmScheduler.scheduleAll(ctx)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /**
     * Converts a local date-time string to epoch milliseconds in the system zone, the same zone
     * that nextDue uses.
     */
    private fun at(text: String) = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Starting from Wednesday at 10:00, the next matching day is the following Monday, where 08:00
     * is the earlier of the two times. Starting from exactly 08:00 that Monday, isAfter excludes
     * 08:00, so 20:00 is chosen. With no days, no day matches in 367 tries, so the result is null.
     */
    @Test fun nextDue_daysOfWeek() {
        // 2026-12-16 is a Wednesday; days = [1] is Monday.
        val r = Reminder(times = listOf("20:00", "08:00"), days = listOf(1))
        assertEquals(at("2026-12-21T08:00"), AlarmScheduler.nextDue(r, at("2026-12-16T10:00")))
        assertEquals(at("2026-12-21T20:00"), AlarmScheduler.nextDue(r, at("2026-12-21T08:00")))
        assertNull(AlarmScheduler.nextDue(r.copy(days = emptyList()), at("2026-12-16T10:00")))
    }

    /**
     * The start day is 6 days before the check day, and 6 % 3 = 0, so the check day qualifies. At
     * 10:00 its 09:00 has passed, so the next due time is 3 days later. At 08:59 the same day
     * still counts. With a later start day, the days before it never match, so the start day's
     * 09:00 is returned.
     */
    @Test fun nextDue_everyDaysFromStartDay() {
        val r = Reminder(times = listOf("09:00"), everyDays = 3, startDay = "2026-12-10")
        assertEquals(at("2026-12-19T09:00"), AlarmScheduler.nextDue(r, at("2026-12-16T10:00")))
        assertEquals(at("2026-12-16T09:00"), AlarmScheduler.nextDue(r, at("2026-12-16T08:59")))
        assertEquals(at("2026-12-20T09:00"), AlarmScheduler.nextDue(r.copy(startDay = "2026-12-20"), at("2026-12-16T10:00")))
    }
}
