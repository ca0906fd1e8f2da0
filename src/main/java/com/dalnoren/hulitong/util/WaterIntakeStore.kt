package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object WaterIntakeStore {

    private const val KEY_WATER_DATE = "water_intake_date"
    private const val KEY_WATER_TOTAL = "water_intake_total"
    private const val KEY_WATER_HISTORY = "water_intake_history"

    data class DailyWater(val date: String, val ml: Int)

    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    fun getTodayWaterMl(): Int {
        val saved = MMKVStore.getString(KEY_WATER_DATE, "")
        /**
         * The stored total belongs to the saved date, so any other date means nothing has been
         * logged today.
         */
        if (saved != todayKey()) return 0
        return MMKVStore.getInt(KEY_WATER_TOTAL, 0).coerceAtLeast(0)
    }

    fun addWater(ml: Int) {
        if (ml <= 0) return
        // Archive before the saved date is overwritten with today, because archiving files the
        // stored total under that saved date.
        archiveIfNeeded()
        // Read before the date moves to today: a total from an earlier day counts as 0.
        val curr = getTodayWaterMl()
        MMKVStore.putString(KEY_WATER_DATE, todayKey())
        MMKVStore.putInt(KEY_WATER_TOTAL, curr + ml)
    }

    fun resetToday() {
        MMKVStore.putString(KEY_WATER_DATE, todayKey())
        MMKVStore.putInt(KEY_WATER_TOTAL, 0)
    }

    fun getLast7DaysMl(): LinkedHashMap<String, Int> {
        val calendar = Calendar.getInstance()
        // The window starts six days back, so it covers seven dates ending today, oldest first;
        // for today the 10th that is the 4th to the 10th.
        calendar.add(Calendar.DAY_OF_YEAR, -6)
        val dates = (0..6).map {
            val c = calendar.clone() as Calendar
            c.add(Calendar.DAY_OF_YEAR, it)
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.time)
        }
        return getMlForDates(dates)
    }

    fun getMlForDates(dates: List<String>): LinkedHashMap<String, Int> {
        archiveIfNeeded()
        val history = getHistory().associate { it.date to it.ml }.toMutableMap()
        val result = linkedMapOf<String, Int>()
        for (d in dates) {
            // Today is read from the live total, because it only reaches history once a later day
            // archives it.
            val ml = if (d == todayKey()) getTodayWaterMl() else (history[d] ?: 0)
            result[d] = ml
        }
        return result
    }

    fun archiveIfNeeded() {
        val saved = MMKVStore.getString(KEY_WATER_DATE, "")
        // An empty date means nothing was ever logged. A date equal to today is still live and
        // must not be archived yet.
        if (saved.isEmpty() || saved == todayKey()) return

        val total = MMKVStore.getInt(KEY_WATER_TOTAL, 0)
        if (total <= 0) return

        // An existing entry for the same date is dropped first, so archiving twice never leaves
        // duplicates.
        val history = getHistory().filterNot { it.date == saved }.toMutableList()
        history.add(DailyWater(saved, total))
        saveHistory(history)
    }

    private fun getHistory(): List<DailyWater> {
        val raw = MMKVStore.getString(KEY_WATER_HISTORY, "[]")
        return try {
            val type = object : TypeToken<List<DailyWater>>() {}.type
            // Gson yields null for a JSON null. That, or unparsable data, reads as an empty
            // history.
            Gson().fromJson<List<DailyWater>>(raw, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveHistory(list: List<DailyWater>) {
        // Zero-padded yyyy-MM-dd strings sort in date order, so this keeps the newest 60 days.
        val trimmed = list.sortedByDescending { it.date }.take(60)
        MMKVStore.putString(KEY_WATER_HISTORY, Gson().toJson(trimmed))
    }
}
