/*
 * Lists the completed reminders with their completion time and priority colour. Back and Clear are
 * handled by the caller through onBack and onClear.
 */
package com.misafen.tdahremember

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.misafen.tdahremember.data.Reminder
import java.text.DateFormat
import java.util.Date

/** The completed reminders among [reminders], newest first. */
@Composable
fun HistoryScreen(reminders: List<Reminder>, onBack: () -> Unit, onClear: () -> Unit) {
    // A reminder without completedAt sorts as 0L. Because the order is descending, such reminders
    // fall below every timed one.
    val done = reminders.filter { it.completed }.sortedByDescending { it.completedAt ?: 0L }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← Volver") }
            Text("Historial", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            // Clear is disabled while nothing is completed, so the button cannot trigger onClear
            // on an empty history.
            TextButton(onClick = onClear, enabled = done.isNotEmpty()) { Text("Limpiar") }
        }
        if (done.isEmpty()) Text("Todavía no has completado ningún recordatorio.")
        LazyColumn {
            // Rows are keyed by reminder id so that each keeps its identity when the list changes.
            // completedAt is formatted in the default locale's date-time style, or shown as a dash
            // when it is missing.
            items(done, key = { it.id }) { r ->
                ListItem(
                    headlineContent = { Text(r.name) },
                    supportingContent = {
                        Text("Completado: " + (r.completedAt?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: "—"))
                    },
                    trailingContent = { Text(r.priority.label, color = r.priority.color) }
                )
            }
        }
    }
}
