/*
 * Holds one scheduled dose. Every field has a default, so DoseLog() is PENDING, untaken and has a
 * nagCount of 0.
 */
package com.misafen.tdahremember.data

data class DoseLog(
    val id: String = "",
    val reminderId: String = "",
    val name: String = "",
    val dose: String = "",
    val scheduledAt: Long = 0L,
    val status: DoseStatus = DoseStatus.PENDING,
    val takenAt: Long? = null,
    val nagCount: Int = 0
)
