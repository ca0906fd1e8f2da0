/*
 * Persists family notification settings and a capped reminder log as JSON strings in MMKVStore,
 * using one shared Gson instance. evaluateAndLog reads the config and checks mood and medicine
 * state from other stores. It appends reminders through addLog, which rewrites the entire log each
 * time.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FamilyNotifyStore {
    private const val KEY_CFG = "family_notify_config"
    private const val KEY_LOG = "family_notify_log"
    private val gson = Gson()

    fun getConfig(): FamilyNotifyConfig {
        val raw = MMKVStore.getString(KEY_CFG, "")
        // A missing or blank value, like a parse failure below, yields a default config instead of
        // an error.
        if (raw.isNullOrBlank()) return FamilyNotifyConfig()
        return try {
            gson.fromJson(raw, FamilyNotifyConfig::class.java) ?: FamilyNotifyConfig()
        } catch (_: Exception) {
            FamilyNotifyConfig()
        }
    }

    fun saveConfig(cfg: FamilyNotifyConfig) {
        MMKVStore.putString(KEY_CFG, gson.toJson(cfg))
    }

    fun getLogs(): List<FamilyNotifyLog> {
        val raw = MMKVStore.getString(KEY_LOG, "[]")
        return try {
            val type = object : TypeToken<List<FamilyNotifyLog>>() {}.type
            gson.fromJson<List<FamilyNotifyLog>>(raw, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun addLog(title: String) {
        val list = getLogs().toMutableList()
        list.add(0, FamilyNotifyLog(System.currentTimeMillis().toString(), title, System.currentTimeMillis()))
        // Newest entries sit at index 0, so trimming from index 30 keeps the 30 most recent; a
        // 31-entry list drops only its oldest.
        if (list.size > 30) list.subList(30, list.size).clear()
        MMKVStore.putString(KEY_LOG, gson.toJson(list))
    }

    /**
     * Each reminder is logged at most once a day, however often this runs.
     */
    fun evaluateAndLog() {
        val cfg = getConfig()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val today = sdf.format(Date())
        // Titles are matched per local calendar day: a title logged at 23:59 yesterday formats to
        // a different date, so it is logged again today.
        val loggedToday = getLogs().filter { sdf.format(Date(it.at)) == today }.map { it.title }
        fun addLogOnce(title: String) { if (title !in loggedToday) addLog(title) }
        if (cfg.watchMood) {
            val m = MoodStampStore.today()
            if (m == null) addLogOnce("今日尚未记录心情，建议抽空陪伴")
        }
        if (cfg.watchMed) {
            val pending = MedicineStore.getTodayPendingMedicineCount()
            if (pending > 0) addLogOnce("今日仍有用药待打卡")
        }
    }
}
