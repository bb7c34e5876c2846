/*
 * Four states of a dose, and DoseLog starts each log as PENDING.
 */
package com.misafen.tdahremember.data

enum class DoseStatus {
    PENDING,
    TAKEN,
    SNOOZED,
    MISSED
}
