/*
 * Fixed option lists: seven day labels, nag minute choices, and day-count intervals paired with
 * labels.
 */
package com.misafen.tdahremember.data

val DAY_LABELS = listOf("L", "M", "Mi", "J", "V", "S", "D")

val NAG_OPTIONS = listOf(1, 2, 3, 5, 10, 15)

val INTERVAL_OPTIONS = listOf(
    2 to "Un día sí, uno no",
    3 to "Cada 3 días",
    4 to "Cada 4 días",
    7 to "Cada semana",
    14 to "Cada 2 semanas"
)
