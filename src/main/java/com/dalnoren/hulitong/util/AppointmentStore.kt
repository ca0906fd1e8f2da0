/*
 * Stores appointments as one Gson-encoded JSON array under a single MMKVStore key. Adds and
 * deletes use the same cycle: read the array, edit a copy, write it back. Dates are plain
 * yyyy-MM-dd strings. The pending and past views split on today's date, formatted the same way,
 * and daysDiff turns a date into whole days from today.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object AppointmentStore {
    private const val KEY_APPOINTMENT_LIST = "appointment_record_list"

    data class AppointmentItem(
        val id: String = UUID.randomUUID().toString(),
        val date: String,
        val hospital: String = "",
        val department: String = "",
        val doctor: String = "",
        val notes: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAll(): List<AppointmentItem> {
        val json = MMKVStore.getString(KEY_APPOINTMENT_LIST, "[]")
        return try {
            val type = object : TypeToken<List<AppointmentItem>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<AppointmentItem>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_APPOINTMENT_LIST, json)
    }

    fun addAppointment(item: AppointmentItem) {
        val list = getAll().toMutableList()
        list.add(0, item)
        saveList(list)
    }

    fun deleteAppointment(id: String) {
        val list = getAll().toMutableList()
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun isValidDate(date: String): Boolean {
        // Numeric fields in SimpleDateFormat accept one-digit months and days, and parse ignores
        // trailing text, so the exact length check rejects those forms; non-lenient mode rejects
        // impossible days such as February 30.
        if (date.length != 10) return false
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.isLenient = false
            sdf.parse(date)
            true
        } catch (e: Exception) {
            false
        }
    }

    // Dates are stored as yyyy-MM-dd, so string order matches date order.
    fun getPending(): List<AppointmentItem> {
        val today = todayKey()
        // An appointment dated today counts as pending because of the >= test; pending items run
        // soonest first.
        return getAll().filter { it.date >= today }.sortedBy { it.date }
    }

    fun getPast(): List<AppointmentItem> {
        val today = todayKey()
        // Past items run most recent first.
        return getAll().filter { it.date < today }.sortedByDescending { it.date }
    }

    fun getPendingCount(): Int = getPending().size
    fun getPastCount(): Int = getPast().size

    private fun todayKey(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    fun daysDiff(targetDate: String): Int {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.isLenient = false
            val target = sdf.parse(targetDate) ?: return 0
            val today = sdf.parse(todayKey()) ?: return 0
            // Both values parse to local midnight, so dividing the millisecond gap by 86,400,000
            // gives days: tomorrow is 1 and yesterday is -1. Integer division truncates toward
            // zero.
            return ((target.time - today.time) / (1000 * 60 * 60 * 24)).toInt()
        } catch (e: Exception) {
            // Unparseable input returns 0, the same value as a date of today.
            return 0
        }
    }
}
