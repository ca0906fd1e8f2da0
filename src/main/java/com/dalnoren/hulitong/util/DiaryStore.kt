/*
 * Stores one trimmed text note per date and period in MMKVStore, using a key built from both
 * values, so each day has a separate slot for each period.
 */
package com.dalnoren.hulitong.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志/日记极简存储：按天和时间段保存文本
 */
object DiaryStore {
    const val PERIOD_DAWN = "dawn"
    const val PERIOD_AFTERNOON = "afternoon"
    const val PERIOD_EVENING = "evening"
    const val PERIOD_NIGHT = "night"

    fun todayKey(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    private fun storageKey(date: String, period: String) = "daynight_note_${date}_${period}"

    /**
     * date has a default but period does not, so a call that leaves out date must pass period by
     * name.
     */
    fun getNote(date: String = todayKey(), period: String): String =
        MMKVStore.getString(storageKey(date, period), "")

    fun setNote(date: String = todayKey(), period: String, text: String) {
        MMKVStore.putString(storageKey(date, period), text.trim())
    }
}
