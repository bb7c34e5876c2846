/*
 * Describes one reminder. Each new instance gets a random UUID id, and the defaults give one 08:00
 * time, days 1 through 7, nagEveryMin 3, active and uncompleted.
 */
package com.misafen.tdahremember.data

import java.util.UUID

data class Reminder(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val dose: String = "",
    val notes: String = "",
    val times: List<String> = listOf("08:00"),
    val days: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7),
    val everyDays: Int = 0,
    val startDay: String = "",
    val nagEveryMin: Int = 3,
    val active: Boolean = true,
    val priority: Priority = Priority.NORMAL,
    val completed: Boolean = false,
    val completedAt: Long? = null
)
