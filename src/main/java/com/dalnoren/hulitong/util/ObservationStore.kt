/*
 * Keeps mood, appetite and activity observations as one JSON array under a single MMKVStore key,
 * decoded and encoded with Gson. add and delete each load the whole list, change it in memory and
 * write all of it back, so the stored array stays newest first. The today checks format each
 * createdAt as a date in the device's default locale and time zone and compare it with today's
 * date.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object ObservationStore {
    data class Observation(
        val id: String = UUID.randomUUID().toString(),
        val mood: String,
        val appetite: String,
        val activity: String,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    private const val KEY_OBSERVATION_LIST = "observation_record_list"

    fun getAll(): List<Observation> {
        val json = MMKVStore.getString(KEY_OBSERVATION_LIST, "[]")
        // Any parse failure gives an empty list, and a later add then overwrites the stored text
        // with a one-item list.
        return try {
            val type = object : TypeToken<List<Observation>>() {}.type
            // The elvis covers fromJson returning null, as it does for empty input.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<Observation>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_OBSERVATION_LIST, json)
    }

    fun add(observation: Observation) {
        val list = getAll().toMutableList()
        // Inserting at index 0 puts the newest entry first, so todayObservation returns the most
        // recent of today's entries.
        list.add(0, observation)
        saveList(list)
    }

    fun delete(id: String) {
        val list = getAll().toMutableList()
        // Removes every entry that has this id. An unknown id leaves the list unchanged, but it is
        // still rewritten.
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun getCount(): Int = getAll().size

    private fun getDateString(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    private fun getDateOnlyString(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    private fun getTodayDateString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    fun isRecordedToday(): Boolean {
        val today = getTodayDateString()
        // For example, an entry made at 23:30 yesterday formats to yesterday's date, so it does
        // not count.
        return getAll().any { getDateOnlyString(it.createdAt) == today }
    }

    fun todayObservation(): Observation? {
        val today = getTodayDateString()
        return getAll().firstOrNull { getDateOnlyString(it.createdAt) == today }
    }

    fun getDateStringOf(timestamp: Long): String = getDateString(timestamp)
}
