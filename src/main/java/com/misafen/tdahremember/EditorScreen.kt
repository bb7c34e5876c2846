/*
 * Renders the form that creates or edits one reminder and turns its fields back into a Reminder.
 * Each field starts from the existing reminder, or from a default Reminder(), and lives in
 * remembered Compose state. Typing only changes that local state. Nothing reaches the caller until
 * Guardar passes validation and calls onSave with a copy of the base. Times are edited as one
 * comma-separated string and checked against HHMM on save, while the generic Chips row drives the
 * repeat, weekday, nag and priority pickers.
 */
package com.misafen.tdahremember

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.misafen.tdahremember.data.DAY_LABELS
import com.misafen.tdahremember.data.INTERVAL_OPTIONS
import com.misafen.tdahremember.data.NAG_OPTIONS
import com.misafen.tdahremember.data.Priority
import com.misafen.tdahremember.data.Reminder
import java.time.LocalDate

/**
 * Matches a 24-hour time with two-digit hours and minutes. 08:30 and 23:59 pass, while 8:00 (one
 * hour digit) and 24:00 fail. String.matches needs the whole string to match, so any text around
 * the time is refused as well.
 */
private val HHMM = Regex("([01]\\d|2[0-3]):[0-5]\\d")

/** A scrollable row of chips, one selected per [selected]. */
@Composable
private fun <T> Chips(options: List<Pair<T, String>>, selected: (T) -> Boolean, onClick: (T) -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each option pairs the value given to selected and onClick with its chip text. FilterChip
        // gets its arguments by position: selected, onClick, then label.
        options.forEach { (v, text) -> FilterChip(selected(v), { onClick(v) }, { Text(text) }) }
    }

/** A null [existing] creates a new reminder; otherwise it is edited under the same id. */
@Composable
fun EditorScreen(
    existing: Reminder?,
    onBack: () -> Unit,
    onSave: (Reminder) -> Unit,
    onDelete: (String) -> Unit,
) {
    // base supplies the starting values. Because the save goes through base.copy, it also keeps
    // the id and every field that the form does not show.
    val base = existing ?: Reminder()
    var name by remember { mutableStateOf(base.name) }
    var dose by remember { mutableStateOf(base.dose) }
    var notes by remember { mutableStateOf(base.notes) }
    // Times are edited as plain text. For example, listOf("08:00", "14:30") starts as "08:00,
    // 14:30" and is split back into a list on save.
    var times by remember { mutableStateOf(base.times.joinToString(", ")) }
    // Selected weekdays are kept as a set of 1-based numbers, so a tap can add or remove exactly
    // one. They are sorted back into a list on save.
    var days by remember { mutableStateOf(base.days.toSet()) }
    var everyDays by remember { mutableStateOf(base.everyDays) }
    var nag by remember { mutableStateOf(base.nagEveryMin) }
    var priority by remember { mutableStateOf(base.priority) }
    var active by remember { mutableStateOf(base.active) }
    // Validation message shown above the save button, or null when there is none. It changes only
    // when Guardar is pressed.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← Volver") }
            Text(if (existing == null) "Nuevo recordatorio" else "Editar recordatorio", style = MaterialTheme.typography.titleLarge)
        }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nombre") })
        OutlinedTextField(dose, { dose = it }, Modifier.fillMaxWidth(), label = { Text("Dosis") })
        OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notas") })
        OutlinedTextField(times, { times = it }, Modifier.fillMaxWidth(), label = { Text("Horas (HH:mm, separadas por comas)") })
        Text("Repetir")
        // The first chip carries the value 0, which means weekday mode. The INTERVAL_OPTIONS
        // values are day counts, and the chip whose value equals everyDays is the selected one.
        Chips(listOf(0 to "Días de la semana") + INTERVAL_OPTIONS, { it == everyDays }) { everyDays = it }
        if (everyDays == 0) {
            // Day chips are numbered from 1 by their index, so the first label stands for 1, and a
            // tap toggles that number. The set keeps its values while an interval is chosen, and
            // they are saved either way.
            Chips(DAY_LABELS.mapIndexed { i, l -> i + 1 to l }, { it in days }) { days = if (it in days) days - it else days + it }
        }
        Text("Insistir cada")
        Chips(NAG_OPTIONS.map { it to "$it min" }, { it == nag }) { nag = it }
        Text("Prioridad")
        Chips(Priority.entries.map { it to it.label }, { it == priority }) { priority = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Activo", Modifier.weight(1f))
            Switch(checked = active, onCheckedChange = { active = it })
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // On press, the times are split on commas, trimmed and validated. onSave runs only when no
        // error is set. In interval mode a blank startDay becomes today's ISO date, so the day
        // count starts from the first save, and an existing startDay is kept.
        Button(onClick = {
            val ts = times.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            error = when {
                // The name is checked first, so a blank name hides any time error.
                name.isBlank() -> "Escribe un nombre"
                // Empty pieces from extra commas are dropped before this check, so "08:00,, 14:30"
                // gives two valid times. Input of "" or "8:00" gives this error instead, so every
                // reminder saved here has at least one time.
                ts.isEmpty() || ts.any { !it.matches(HHMM) } -> "Las horas van como HH:mm, por ejemplo 08:30"
                else -> null
            }
            if (error == null) onSave(
                base.copy(
                    name = name.trim(), dose = dose.trim(), notes = notes.trim(), times = ts,
                    days = days.sorted(), everyDays = everyDays,
                    startDay = if (everyDays > 0 && base.startDay.isBlank()) LocalDate.now().toString() else base.startDay,
                    nagEveryMin = nag, priority = priority, active = active
                )
            )
        }, Modifier.fillMaxWidth()) { Text("Guardar") }
        // Delete appears only when editing, and it passes the id of the reminder being edited.
        if (existing != null) {
            OutlinedButton(onClick = { onDelete(existing.id) }, Modifier.fillMaxWidth()) { Text("Borrar") }
        }
    }
}
