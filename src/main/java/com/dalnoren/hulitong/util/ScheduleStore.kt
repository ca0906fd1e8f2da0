/*
 * Keeps caregiver schedule records as one JSON array string in MMKVStore under a single key. Every
 * change reads the whole list through getAllSchedules, edits it in memory and writes it all back
 * via saveList, so the stored order stays newest first. The today checks compare each record's
 * date text with today's date formatted as yyyy-MM-dd.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 排班记录存储
 * 功能：保存照护员排班信息
 */
object ScheduleStore {

    private const val KEY_SCHEDULE_LIST = "schedule_record_list"

    /** 排班记录 */
    data class ScheduleItem(
        val id: String = UUID.randomUUID().toString(),
        val date: String,          // 日期：yyyy-MM-dd
        val shift: String,         // 班次
        val caregiverName: String, // 照护员姓名
        val note: String = "",     // 备注
        val createdAt: Long = System.currentTimeMillis()
    )

    /** 获取全部排班记录 */
    fun getAllSchedules(): List<ScheduleItem> {
        /**
         * A missing key yields "[]". A null parse result or any parse exception becomes an empty
         * list, so callers never get null.
         */
        val json = MMKVStore.getString(KEY_SCHEDULE_LIST, "[]")
        return try {
            val type = object : TypeToken<List<ScheduleItem>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<ScheduleItem>) {
        MMKVStore.putString(KEY_SCHEDULE_LIST, Gson().toJson(list))
    }

    /** 添加排班记录 */
    fun addSchedule(item: ScheduleItem) {
        val list = getAllSchedules().toMutableList()
        list.add(0, item)  // 最新的在前
        saveList(list)
    }

    /** 删除排班记录 */
    fun deleteSchedule(id: String) {
        val list = getAllSchedules().toMutableList()
        // Removes every record with this id. An unknown id leaves the list unchanged, but the list
        // is still written back.
        list.removeAll { it.id == id }
        saveList(list)
    }

    /** 获取今天的日期字符串 yyyy-MM-dd */
    private fun getTodayDateString(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    /** 检查今天是否有排班 */
    fun hasTodaySchedule(): Boolean {
        val today = getTodayDateString()
        // Matching is plain string equality, so a record only counts if its date uses the same
        // yyyy-MM-dd text form.
        return getAllSchedules().any { it.date == today }
    }

    /** 获取今天的排班数量 */
    fun getTodayScheduleCount(): Int {
        val today = getTodayDateString()
        return getAllSchedules().count { it.date == today }
    }
}
