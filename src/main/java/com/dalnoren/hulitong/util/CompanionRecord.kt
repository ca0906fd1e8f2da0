/*
 * Immutable entry holding a date, type, minutes, moods before and after, an optional note, and
 * start and end times.
 */
package com.dalnoren.hulitong.util

data class CompanionRecord(
    val id: String,
    val date: String,
    val type: String,
    val durationMin: Int,
    val moodBefore: String,
    val moodAfter: String,
    val note: String = "",
    val startedAt: Long,
    val endedAt: Long
)
