/*
 * Drives the app through MainActivity with Compose UI tests on Robolectric. It then checks the
 * results in Repo, in the JSON data file and in the shadow system services. Each test starts from
 * a deleted data file and a reloaded Repo, because Repo is a single object that would otherwise
 * keep the previous test's data. AlarmTest reuses restartRepo and jsonFile. The helpers scroll
 * each node into view before acting on it, since both the editor column and the home list scroll.
 */
package com.misafen.tdahremember

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.misafen.tdahremember.alarm.AlarmScheduler
import com.misafen.tdahremember.data.DoseLog
import com.misafen.tdahremember.data.Priority
import com.misafen.tdahremember.data.Reminder
import com.misafen.tdahremember.data.Repo
import com.misafen.tdahremember.notify.Notif
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Repo is one object for the whole run: this reloads it from this test's files, as a new process does. */
fun restartRepo(): Context {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    // Resets Repo's private static ready field through reflection before calling init. The tests
    // rely on this to make init read the data file again.
    Repo::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(null, false)
    Repo.init(ctx)
    return ctx
}

/**
 * Path of the file that Repo persists to inside the app's files directory. Tests delete, corrupt
 * or replace it to set up their cases.
 */
fun jsonFile(ctx: Context) = File(ctx.filesDir, "tdah_remember.json")

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    // JUnit rules wrap @Before, so MainActivity is already launched when fresh() resets the data.
    // The tests then expect the screen to follow Repo's new state.
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private lateinit var ctx: Context

    @Before fun fresh() {
        ctx = ApplicationProvider.getApplicationContext()
        jsonFile(ctx).delete()
        restartRepo()
    }

    // Scrolls the node into view before clicking, since Guardar and Borrar can sit below the
    // visible part of the scrolling editor column.
    private fun click(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()

    // Finds a text field by its label, clears it and then types, so the field's old value is
    // replaced rather than added to.
    private fun type(field: String, text: String) =
        ui.onNodeWithText(field).performScrollTo().apply { performTextClearance(); performTextInput(text) }

    // Opens a new editor with +, fills in only the name and saves. The save succeeds only if the
    // default Reminder's times pass validation.
    private fun addByHand(name: String) {
        ui.onNodeWithText("+").performClick()
        type("Nombre", name)
        click("Guardar")
    }

    // The notification channel Notif.CH_ALARM must already exist once the app has started.
    @Test fun start_opensHomeWithChannel() {
        ui.onNodeWithText("No tienes recordatorios. Pulsa + para crear uno.").assertExists()
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(Notif.CH_ALARM))
    }

    // Walks through the validation order: a blank name first, then a one-digit hour, then a valid
    // entry with two times. Nothing may be stored until both checks pass.
    @Test fun add_refusesEmptyName_thenListsAndKeepsInFile() {
        ui.onNodeWithText("+").performClick()
        click("Guardar")
        ui.onNodeWithText("Escribe un nombre").assertExists()
        assertTrue(Repo.reminders().isEmpty())
        type("Nombre", "Metilfenidato")
        type("Horas (HH:mm, separadas por comas)", "8:00")
        click("Guardar")
        ui.onNodeWithText("Las horas van como HH:mm, por ejemplo 08:30").assertExists()
        type("Horas (HH:mm, separadas por comas)", "08:00, 14:30")
        click("Guardar")
        addByHand("Omega 3")
        ui.onNodeWithText("Metilfenidato").assertExists()
        ui.onNodeWithText("Omega 3").assertExists()
        assertEquals(listOf("08:00", "14:30"), Repo.reminders().first().times)
        assertTrue(jsonFile(ctx).readText().let { "Metilfenidato" in it && "Omega 3" in it })
        // A write that fails keeps the editor open, says so and shows nothing as saved.
        jsonFile(ctx).delete(); jsonFile(ctx).mkdir()
        // The data file's path is now a directory, so this save's write cannot succeed. The count
        // of 2 shows that Repo's list did not take in the third reminder.
        addByHand("Hierro")
        assertEquals("No se pudo guardar", ShadowToast.getTextOfLatestToast())
        ui.onNodeWithText("Guardar").assertExists()
        assertEquals(2, Repo.reminders().size)
    }

    // Edits a stored reminder and checks that the saved copy keeps its id and takes the new name,
    // interval and priority. It also checks for a yyyy-MM-dd startDay, which the editor fills in
    // when startDay is blank in interval mode.
    @Test fun edit_keepsIdWithNewValues() {
        val r = Reminder(name = "Hierro")
        Repo.upsert(r)
        ui.onNodeWithText("Hierro").performClick()
        ui.onNodeWithText("Editar recordatorio").assertExists()
        type("Nombre", "Hierro 2")
        // A chip's closest scroll parent is its row, so the column is scrolled to the label below it.
        ui.onNodeWithText("Insistir cada").performScrollTo()
        // 3 is the interval in days, and the saved everyDays must equal it.
        ui.onNodeWithText("Cada 3 días").performClick()
        ui.onNodeWithText("Activo").performScrollTo()
        ui.onNodeWithText("Peligro").performClick()
        click("Guardar")
        val saved = Repo.reminders().single()
        assertEquals(r.id, saved.id)
        assertEquals("Hierro 2" to 3, saved.name to saved.everyDays)
        assertEquals(Priority.DANGER, saved.priority)
        assertTrue(saved.startDay.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
    }

    // Deleting A from Home also removes its dose log "d". B is then deleted from inside its
    // editor, which returns to an empty Home.
    @Test fun delete_fromHomeAndEditor_dropsLogs() {
        val a = Reminder(name = "A")
        Repo.upsert(a)
        Repo.upsert(Reminder(name = "B"))
        Repo.upsertDose(DoseLog("d", a.id, "A"))
        // The first Borrar button belongs to A, the first card in the list.
        ui.onAllNodesWithText("Borrar")[0].performClick()
        assertEquals(listOf("B"), Repo.reminders().map { it.name })
        assertTrue(Repo.data.value.logs.isEmpty())
        ui.onNodeWithText("B").performClick()
        click("Borrar")
        assertTrue(Repo.reminders().isEmpty())
        ui.onNodeWithText("No tienes recordatorios. Pulsa + para crear uno.").assertExists()
    }

    @Test fun complete_leavesHome_showsInHistory_countsWhenImportant() {
        Repo.upsert(Reminder(name = "Peligroso", priority = Priority.DANGER))
        Repo.upsert(Reminder(name = "Normal"))
        // Normal is completed first, which leaves Peligroso as the only card. Only the DANGER
        // reminder raises the weekly count, to 1.
        ui.onAllNodesWithText("✓ Hecho")[1].performScrollTo().performClick()
        ui.onAllNodesWithText("✓ Hecho")[0].performScrollTo().performClick()
        ui.onNodeWithText("Importantes completados esta semana: 1").assertExists()
        ui.onNodeWithText("Peligroso").assertDoesNotExist()
        // Repo.reminders() still holds completed reminders, while Home no longer shows them.
        assertNotNull(Repo.reminders().first().completedAt)
        click("Ver historial")
        ui.onNodeWithText("Peligroso").assertExists()
        ui.onNodeWithText("Normal").assertExists()
    }

    // Clear removes only completed reminders. Pendiente stays in Repo and shows up again on Home
    // after going back.
    @Test fun history_clear_thenBack() {
        Repo.upsert(Reminder(name = "Hecho", completed = true, completedAt = 1L))
        Repo.upsert(Reminder(name = "Pendiente"))
        click("Ver historial")
        ui.onNodeWithText("Pendiente").assertDoesNotExist()
        ui.onNodeWithText("Limpiar").performClick()
        ui.onNodeWithText("Todavía no has completado ningún recordatorio.").assertExists()
        assertEquals(listOf("Pendiente"), Repo.reminders().map { it.name })
        ui.onNodeWithText("← Volver").performClick()
        ui.onNodeWithText("Pendiente").assertExists()
    }

    // The only toggleable node on Home is the notification switch. Its value must reach both Repo
    // and the JSON file.
    @Test fun switch_persistsNotifyOn() {
        ui.onNode(isToggleable()).performClick().assertIsOff()
        assertFalse(Repo.data.value.notifyOn)
        assertTrue("\"notifyOn\":false" in jsonFile(ctx).readText())
        ui.onNode(isToggleable()).performClick()
        assertTrue(Repo.data.value.notifyOn)
    }

    // The test button arms a TEST alarm 4 to 5 seconds ahead. Firing it through the shadow
    // AlarmManager must post exactly one notification, whose title carries the reminder's name.
    @Test fun test5s_schedulesAlertForThatReminder() {
        Repo.upsert(Reminder(name = "Vitamina D"))
        click("Probar 5 s")
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val alarm = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == AlarmScheduler.TEST }
        // Allows up to 1,000 ms to pass between arming the alarm and this check.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 4_000..5_000)
        am.fireAlarm(alarm)
        ui.waitForIdle()
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("\uD83D\uDC8A Hora de: Vitamina D", n.extras.getString("android.title"))
    }

    // Runs three reloads. First, saved data comes back. Second, an unknown priority "OTRA" falls
    // back to NORMAL and a missing notifyOn falls back to true. Third, text that is not JSON
    // leaves no reminders.
    @Test fun persistence_restartReadsBack_corruptFileStartsEmpty() {
        Repo.upsert(Reminder(name = "Guardado"))
        Repo.setNotifyOn(false)
        restartRepo()
        assertEquals(listOf("Guardado"), Repo.reminders().map { it.name })
        assertFalse(Repo.data.value.notifyOn)
        jsonFile(ctx).writeText("""{"reminders":[{"name":"Viejo","priority":"OTRA"}]}""")
        restartRepo()
        assertEquals(Priority.NORMAL, Repo.reminders().single().priority)
        assertTrue(Repo.data.value.notifyOn)
        jsonFile(ctx).writeText("{no es json")
        restartRepo()
        assertTrue(Repo.reminders().isEmpty())
    }
}
