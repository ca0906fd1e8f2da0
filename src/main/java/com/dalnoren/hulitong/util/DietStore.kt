/*
 * Stores diet, pain and sleep records in MMKVStore as three JSON arrays, one per key. Each add or
 * delete reads the whole list, changes it in memory and writes the whole list back, with new
 * records going to the front. Reads turn a missing key or unparseable JSON into an empty list.
 * getRecentRecords merges all three lists into display rows sorted newest first, and
 * isAnyRecordedToday checks whether any record falls on the current calendar day.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object DietStore {

    private const val KEY_DIET_LIST = "diet_record_list"
    private const val KEY_PAIN_LIST = "pain_record_list"
    private const val KEY_SLEEP_LIST = "sleep_record_list"

    const val TYPE_DIET = "diet"
    const val TYPE_PAIN = "pain"
    const val TYPE_SLEEP = "sleep"

    /**
     * The id defaults to a random UUID and createdAt to the construction time, so callers normally
     * pass only the measured values.
     */
    data class DietRecord(
        val id: String = UUID.randomUUID().toString(),
        val mealType: String,
        val appetite: String,
        val content: String = "",
        val waterMl: Int = 0,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class PainRecord(
        val id: String = UUID.randomUUID().toString(),
        val level: Int,
        val part: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class SleepRecord(
        val id: String = UUID.randomUUID().toString(),
        val quality: String,
        val hours: Float,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class RecentRecord(
        val type: String,
        val title: String,
        val subtitle: String,
        val createdAt: Long
    )

    private fun readDietList(): List<DietRecord> {
        /**
         * The "[]" default makes an absent key parse to an empty list rather than null.
         */
        val json = MMKVStore.getString(KEY_DIET_LIST, "[]")
        return try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // DietRecord objects instead of generic maps.
            val type = object : TypeToken<List<DietRecord>>() {}.type
            // The elvis covers a null result from Gson, and the catch covers malformed JSON, so
            // callers never get null or an exception.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun readPainList(): List<PainRecord> {
        val json = MMKVStore.getString(KEY_PAIN_LIST, "[]")
        return try {
            val type = object : TypeToken<List<PainRecord>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun readSleepList(): List<SleepRecord> {
        val json = MMKVStore.getString(KEY_SLEEP_LIST, "[]")
        return try {
            val type = object : TypeToken<List<SleepRecord>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Taking List<Any> lets one writer serve all three record types, since Gson serializes by the
     * runtime class.
     */
    private fun saveList(key: String, list: List<Any>) {
        MMKVStore.putString(key, Gson().toJson(list))
    }

    fun getAllDietRecords(): List<DietRecord> {
        return readDietList()
    }

    fun getAllPainRecords(): List<PainRecord> {
        return readPainList()
    }

    fun getAllSleepRecords(): List<SleepRecord> {
        return readSleepList()
    }

    fun addDietRecord(record: DietRecord) {
        val list = getAllDietRecords().toMutableList()
        // Inserting at index 0 keeps the stored list newest first.
        list.add(0, record)
        saveList(KEY_DIET_LIST, list)
    }

    fun addPainRecord(record: PainRecord) {
        val list = getAllPainRecords().toMutableList()
        list.add(0, record)
        saveList(KEY_PAIN_LIST, list)
    }

    fun addSleepRecord(record: SleepRecord) {
        val list = getAllSleepRecords().toMutableList()
        list.add(0, record)
        saveList(KEY_SLEEP_LIST, list)
    }

    fun deleteDietRecord(id: String) {
        // Filtering removes every record with this id, and an unknown id writes the list back
        // unchanged.
        val list = getAllDietRecords().filter { it.id != id }
        saveList(KEY_DIET_LIST, list)
    }

    fun deletePainRecord(id: String) {
        val list = getAllPainRecords().filter { it.id != id }
        saveList(KEY_PAIN_LIST, list)
    }

    fun deleteSleepRecord(id: String) {
        val list = getAllSleepRecords().filter { it.id != id }
        saveList(KEY_SLEEP_LIST, list)
    }

    private fun getTodayDateString(): String {
        // Formats the current time as a year-month-day string using the default time zone, so it
        // can be compared with getDateString output.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    private fun getDateString(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
    }

    /**
     * Compares calendar-day strings rather than a 24-hour window, so a record made at 23:30
     * yesterday does not count, while one made at 00:05 today does.
     */
    fun isAnyRecordedToday(): Boolean {
        val today = getTodayDateString()
        if (getAllDietRecords().any { getDateString(it.createdAt) == today }) return true
        if (getAllPainRecords().any { getDateString(it.createdAt) == today }) return true
        if (getAllSleepRecords().any { getDateString(it.createdAt) == today }) return true
        return false
    }

    fun getRecentRecords(limit: Int = 20): List<RecentRecord> {
        val records = mutableListOf<RecentRecord>()
        getAllDietRecords().forEach {
            // Water and content are appended only when present, so appetite "好" with 0 ml and
            // blank content gives the subtitle "食欲：好".
            records.add(
                RecentRecord(
                    type = TYPE_DIET,
                    title = "饮食 · ${it.mealType}",
                    subtitle = "食欲：${it.appetite}" +
                        (if (it.waterMl > 0) " · 饮水 ${it.waterMl}ml" else "") +
                        (if (it.content.isNotBlank()) " · ${it.content}" else ""),
                    createdAt = it.createdAt
                )
            )
        }
        getAllPainRecords().forEach {
            records.add(
                RecentRecord(
                    type = TYPE_PAIN,
                    title = "疼痛 · ${it.part}",
                    subtitle = "程度 ${it.level}/10",
                    createdAt = it.createdAt
                )
            )
        }
        getAllSleepRecords().forEach {
            records.add(
                RecentRecord(
                    type = TYPE_SLEEP,
                    title = "睡眠 · ${it.quality}",
                    subtitle = "时长 ${it.hours} 小时",
                    createdAt = it.createdAt
                )
            )
        }
        // The sort is stable, so records with equal timestamps keep the diet, pain, sleep order.
        // For example, 15 diet and 10 pain records give 25 rows, and the default limit keeps the
        // newest 20.
        return records.sortedByDescending { it.createdAt }.take(limit)
    }
}
