/*
 * Day entry: weekday and date labels, today flag, calendar.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import java.util.Calendar

data class DaySnapshot(
    val weekday: String,
    val dateLabel: String,
    val isToday: Boolean,
    val calendar: Calendar
)
