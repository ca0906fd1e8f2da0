/*
 * Stores at most one mood stamp per day in MMKVStore: a current-day date and stamp key pair, plus
 * a JSON map from date to stamp key that holds up to 90 days. setToday writes both places,
 * clearToday removes both for today, and toggle picks between them. scoresLastDays turns the
 * stored stamps for recent dates into numeric scores, falling back to the current-day pair when
 * history has no entry for a date.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalnoren.hulitong.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/** 今日心情印章：每天一个，可改可消。 */
object MoodStampStore {
    private const val KEY_STAMP_DATE = "mood_stamp_date"
    private const val KEY_STAMP_KEY = "mood_stamp_key"
    private const val KEY_HISTORY = "mood_stamp_history"

    private val gson = Gson()

    /**
     * The key is the value that gets stored; the declaration order defines the score, from CALM at
     * 1 to SUNNY at 6.
     */
    enum class Stamp(val key: String, @androidx.annotation.StringRes val wordRes: Int) {
        CALM("calm", R.string.mood_word_settled),
        SMILE("smile", R.string.mood_word_relaxed),
        TEA("tea", R.string.mood_word_weary),
        WALK("walk", R.string.mood_word_anxious),
        WARM("warm", R.string.mood_word_gloomy),
        SUNNY("sunny", R.string.mood_word_bright);

        companion object {
            /**
             * A null or unknown key gives null.
             */
            fun from(key: String?): Stamp? = values().find { it.key == key }
        }
    }

    private fun todayKey() =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    fun today(): Stamp? {
        val dateKey = MMKVStore.getString(KEY_STAMP_DATE)
        // A stamp from an earlier day reads as null here but stays stored until it is replaced or
        // cleared.
        if (dateKey != todayKey()) return null
        return Stamp.from(MMKVStore.getString(KEY_STAMP_KEY))
    }

    fun setToday(stamp: Stamp) {
        val date = todayKey()
        MMKVStore.putString(KEY_STAMP_DATE, date)
        MMKVStore.putString(KEY_STAMP_KEY, stamp.key)
        // The stamp is written both to the current-day keys and to the history map under the same
        // date.
        putHistory(date, stamp.key)
    }

    fun clearToday() {
        MMKVStore.remove(KEY_STAMP_KEY)
        MMKVStore.remove(KEY_STAMP_DATE)
        // Today's history entry goes too, so a cleared day scores nothing.
        MMKVStore.putString(KEY_HISTORY, gson.toJson(loadHistory().apply { remove(todayKey()) }))
    }

    fun toggle(stamp: Stamp) {
        // Choosing the current stamp clears it; any other stamp replaces it.
        if (today() == stamp) clearToday() else setToday(stamp)
    }

    /**
     * 近 [days] 天心情评分：无记录为 null，否则为印章在 [Stamp] 中的序号 + 1。
     * 顺序与 CareFlowStore.pastDaysKeys 返回的日期一致。
     */
    fun scoresLastDays(days: Int = 7): List<Float?> {
        val keys = CareFlowStore.pastDaysKeys(days)
        val hist = loadHistory()
        val stamps = Stamp.values()
        val scores = java.util.ArrayList<Float?>(keys.size)
        for (k in keys) {
            // Fall back to the current-day storage when history has no entry for this date.
            val stampKey = hist[k] ?: if (MMKVStore.getString(KEY_STAMP_DATE) == k) {
                MMKVStore.getString(KEY_STAMP_KEY)
            } else null
            // A day stamped TEA scores 3, and a day with no entry, or whose key is no longer in
            // Stamp, scores null.
            val stamp = Stamp.from(stampKey)
            scores.add(
                if (stamp == null) null
                else (stamps.indexOf(stamp) + 1).toFloat()
            )
        }
        return scores
    }

    private fun loadHistory(): MutableMap<String, String> {
        val json = MMKVStore.getString(KEY_HISTORY, "{}")
        return try {
            val type = object : TypeToken<MutableMap<String, String>>() {}.type
            gson.fromJson<MutableMap<String, String>>(json, type) ?: mutableMapOf()
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    private fun putHistory(dateKey: String, stampKey: String) {
        val hist = loadHistory()
        hist[dateKey] = stampKey
        // 只保留按日期排序最近的 90 条
        if (hist.size > 90) {
            // Sorting yyyy-MM-dd keys as strings orders them by date, so with 91 entries the
            // earliest date is the one dropped.
            val keep = hist.keys.sorted().takeLast(90)
            val trimmed = LinkedHashMap<String, String>()
            // Walks the original keys, so the kept entries retain their stored order.
            for (k in hist.keys) if (k in keep) trimmed[k] = hist[k]!!
            MMKVStore.putString(KEY_HISTORY, gson.toJson(trimmed))
        } else {
            MMKVStore.putString(KEY_HISTORY, gson.toJson(hist))
        }
    }
}
