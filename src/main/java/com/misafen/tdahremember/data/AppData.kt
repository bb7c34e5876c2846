package com.misafen.tdahremember.data

/**
 * Every property has a default, so AppData() yields an empty state with no reminders or logs and
 * notifications on.
 */
data class AppData(
    val reminders: List<Reminder> = emptyList(),
    val logs: List<DoseLog> = emptyList(),
    val notifyOn: Boolean = true
)
