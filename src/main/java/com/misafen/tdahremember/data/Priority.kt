package com.misafen.tdahremember.data

/**
 * NORMAL is the default; the week counter on Home counts only DANGER and PRECAUTION.
 */
enum class Priority { DANGER, PRECAUTION, NORMAL }
