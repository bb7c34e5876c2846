/*
 * Starts the app's single activity: it prepares Repo and the notification channels, asks for
 * notification permission on newer Android, then hosts a Compose UI that collects Repo.data as
 * state. From each snapshot it derives the active reminders and a weekly count, and a Screen value
 * held in composition chooses Home, Edit or History. Screen callbacks write through Repo, whose
 * new data flows back into the UI, and any change to the reminder list or the notify switch
 * relaunches AlarmScheduler.scheduleAll.
 */
package com.misafen.tdahremember

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.misafen.tdahremember.alarm.AlarmScheduler
import com.misafen.tdahremember.data.Priority
import com.misafen.tdahremember.data.Repo
import com.misafen.tdahremember.notify.Notif
import com.misafen.tdahremember.ui.TdahTheme

/**
 * Navigation targets; Edit with a null id opens the editor for a new reminder, otherwise the id is
 * looked up in the current list.
 */
private sealed class Screen {
    data object Home : Screen()
    data object History : Screen()
    data class Edit(val id: String?) : Screen()
}

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so it exists before the activity starts, which
     * registerForActivityResult requires; the empty callback ignores whether permission was
     * granted.
     */
    private val askNotif: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Repo is read inside setContent, so init must run before it.
        Repo.init(this)
        Notif.ensureChannels(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) {
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { TdahTheme {
            val context = LocalContext.current
            val data by Repo.data.collectAsState()
            val all = data.reminders
            val on = data.notifyOn
            // Arms the alarms at start and re-arms them after each change to the reminders or to the
            // switch.
            LaunchedEffect(all, on) { AlarmScheduler.scheduleAll(context) }
            // Kept with remember, not rememberSaveable, so recreating the activity returns to
            // Home.
            var screen by remember { mutableStateOf<Screen>(Screen.Home) }

            val active = all.filter { !it.completed }
            // Counts DANGER or PRECAUTION reminders completed within the last 604,800,000 ms (7
            // days); one completed 3 days ago (259,200,000 ms) counts, and one with a null
            // completedAt never does.
            val weekDone = all.count {
                it.completed &&
                    it.completedAt != null &&
                    System.currentTimeMillis() - it.completedAt < 7L * 24 * 3_600_000 &&
                    (it.priority == Priority.DANGER || it.priority == Priority.PRECAUTION)
            }

            // The content uses the lambda's s rather than screen, so the outgoing screen keeps
            // rendering itself while it fades.
            Crossfade(targetState = screen, label = "nav") { s ->
                when (s) {
                    // Home gets only uncompleted reminders; onTest5s falls back to a generic name
                    // when the id is not in the list, and in Edit a false from upsert keeps the
                    // editor open and shows a toast.
                    Screen.Home -> HomeScreen(
                        reminders = active,
                        notifyOn = on,
                        weekDone = weekDone,
                        onAdd = { screen = Screen.Edit(null) },
                        onEdit = { screen = Screen.Edit(it) },
                        onDone = { Repo.complete(it) },
                        onDelete = { Repo.delete(it) },
                        onToggleNotify = { Repo.setNotifyOn(it) },
                        onOpenHistory = { screen = Screen.History },
                        onTest5s = { id ->
                            val r = all.find { it.id == id }
                            Notif.scheduleTest(context, r?.name ?: "un recordatorio")
                        }
                    )
                    is Screen.Edit -> EditorScreen(
                        existing = s.id?.let { id -> all.find { it.id == id } },
                        onBack = { screen = Screen.Home },
                        onSave = { r ->
                            if (Repo.upsert(r)) screen = Screen.Home
                            else Toast.makeText(context, "No se pudo guardar", Toast.LENGTH_LONG).show()
                        },
                        onDelete = { id -> Repo.delete(id); screen = Screen.Home }
                    )
                    // History gets the full list, completed reminders included.
                    Screen.History -> HistoryScreen(
                        reminders = all,
                        onBack = { screen = Screen.Home },
                        onClear = { Repo.clearHistory() }
                    )
                }
            }
        } }
    }
}
