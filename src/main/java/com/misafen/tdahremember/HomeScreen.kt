/*
 * Renders the main list of reminders, along with the Spanish labels and theme colours for each
 * Priority. The caller owns all the state. The screen receives the reminders, the notification
 * switch value and the weekly count. It reports each tap back through a callback, which carries
 * the reminder id when the tap is on a card, and keeps no state of its own. scheduleText turns a
 * reminder's repeat setting into the line shown on each card.
 */
package com.misafen.tdahremember

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.misafen.tdahremember.data.DAY_LABELS
import com.misafen.tdahremember.data.INTERVAL_OPTIONS
import com.misafen.tdahremember.data.Priority
import com.misafen.tdahremember.data.Reminder

/**
 * Spanish display name of each priority, used on the cards, on the history rows and on the
 * editor's chips.
 */
val Priority.label
    get() = when (this) {
        Priority.DANGER -> "Peligro"
        Priority.PRECAUTION -> "Precaución"
        Priority.NORMAL -> "Normal"
    }

val Priority.color: Color
    @Composable get() = when (this) {
        Priority.DANGER -> MaterialTheme.colorScheme.error
        Priority.PRECAUTION -> MaterialTheme.colorScheme.secondary
        Priority.NORMAL -> MaterialTheme.colorScheme.tertiary
    }

/** Its days (DAY_LABELS) when everyDays is 0, else its interval (INTERVAL_OPTIONS). */
fun scheduleText(r: Reminder): String =
    if (r.everyDays > 0) INTERVAL_OPTIONS.firstOrNull { it.first == r.everyDays }?.second ?: "Cada ${r.everyDays} días"
    else r.days.sorted().joinToString(" ") { DAY_LABELS[it - 1] }

/**
 * Tapping a card opens the editor. The three buttons on a card call onDone, onTest5s and onDelete
 * with that card's reminder id.
 */
@Composable
fun HomeScreen(
    reminders: List<Reminder>,
    notifyOn: Boolean,
    weekDone: Int,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onDone: (String) -> Unit,
    onDelete: (String) -> Unit,
    onToggleNotify: (Boolean) -> Unit,
    onOpenHistory: () -> Unit,
    onTest5s: (String) -> Unit,
) {
    // The floating + button calls onAdd. The padding the Scaffold provides is applied to the list
    // so that the content keeps clear of the Scaffold's own areas.
    Scaffold(
        floatingActionButton = { FloatingActionButton(onClick = onAdd) { Text("+", fontSize = 28.sp) } }
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A single header item holds the title, the notification switch, the weekly count and
            // the history link, so they scroll along with the cards. The empty-list message also
            // lives here.
            item {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Avisos activados", Modifier.weight(1f))
                    Switch(checked = notifyOn, onCheckedChange = onToggleNotify)
                }
                Text("Importantes completados esta semana: $weekDone")
                TextButton(onClick = onOpenHistory) { Text("Ver historial") }
                if (reminders.isEmpty()) Text("No tienes recordatorios. Pulsa + para crear uno.")
            }
            // One card per reminder, keyed by id. For everyDays 3, scheduleText shows the
            // INTERVAL_OPTIONS label for 3, or "Cada 3 días" if there is none. For days [3, 1] it
            // shows the label for day 1 and then the label for day 3.
            items(reminders, key = { it.id }) { r ->
                Card(onClick = { onEdit(r.id) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(r.name, style = MaterialTheme.typography.titleMedium)
                        if (r.dose.isNotBlank()) Text(r.dose)
                        // The times joined by commas, then a middle dot, then the schedule text.
                        // For example, "08:00, 14:30 · " is followed by the day or interval
                        // labels.
                        Text("${r.times.joinToString(", ")} · ${scheduleText(r)}")
                        Text(r.priority.label, color = r.priority.color)
                        Row {
                            TextButton(onClick = { onDone(r.id) }) { Text("✓ Hecho") }
                            TextButton(onClick = { onTest5s(r.id) }) { Text("Probar 5 s") }
                            TextButton(onClick = { onDelete(r.id) }) { Text("Borrar") }
                        }
                    }
                }
            }
        }
    }
}
