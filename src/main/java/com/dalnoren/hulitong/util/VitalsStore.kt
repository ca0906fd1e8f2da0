/*
 * Stores blood-pressure and glucose readings as one Gson JSON list in MMKV, decoded on each read
 * and rewritten whole on each add or delete. New items go to the front, and queries filter by type
 * constant or by the yyyy-MM-dd day of createdAt in the device's default time zone. The 7-day and
 * per-date queries build a date-keyed map and keep only the latest reading for each day.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID

/**
 * 体征数据本地存储
 */
object VitalsStore {
    
    private const val KEY_VITALS_LIST = "vitals_record_list"
    
    const val TYPE_BP = "bp"
    const val TYPE_GLUCOSE = "glucose"

    /**
     * id and createdAt default to a random UUID and the current time, so callers normally pass
     * only the type and the readings.
     */
    data class VitalItem(
        val id: String = UUID.randomUUID().toString(),
        val type: String,
        val systolic: Int? = null,
        val diastolic: Int? = null,
        val glucose: Float? = null,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllVitals(): List<VitalItem> {
        val json = MMKVStore.getString(KEY_VITALS_LIST, "[]")
        return try {
            val type = object : TypeToken<List<VitalItem>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<VitalItem>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_VITALS_LIST, json)
    }

    fun addVital(item: VitalItem) {
        val list = getAllVitals().toMutableList()
        list.add(0, item)
        saveList(list)
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites it.
     */
    fun deleteVital(id: String) {
        val list = getAllVitals().toMutableList()
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun getVitalsByType(type: String): List<VitalItem> {
        return getAllVitals().filter { it.type == type }
    }

    // 获取今日日期字符串 (yyyy-MM-dd)
    fun getTodayDateString(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    // 将时间戳转换为日期字符串
    private fun getDateString(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
    }

    // 检查今日是否已录入任意体征
    fun isAnyVitalRecordedToday(): Boolean {
        val todayStr = getTodayDateString()
        return getAllVitals().any { getDateString(it.createdAt) == todayStr }
    }

    // 获取最近 7 天指定类型的数据
    fun getLast7DaysByType(type: String): LinkedHashMap<String, VitalItem?> {
        val calendar = Calendar.getInstance()
        // Starting six days back and adding 0..6 gives seven dates, oldest first, with index 6
        // being today.
        calendar.add(Calendar.DAY_OF_YEAR, -6) // 从6天前开始
        val dates = ArrayList<String>()
        for (i in 0..6) {
            val cal = calendar.clone() as Calendar
            cal.add(Calendar.DAY_OF_YEAR, i)
            dates.add(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time))
        }
        return getByTypeForDates(type, dates)
    }

    // Maps each given date to the item of the given type recorded that day, or null
    fun getByTypeForDates(type: String, dates: List<String>): LinkedHashMap<String, VitalItem?> {
        val map = LinkedHashMap<String, VitalItem?>()
        // Pre-filling with null keeps every requested date in the result, in the given order, even
        // when it has no reading. Duplicate dates collapse to one key.
        dates.forEach { map[it] = null }
        
        val allVitals = getVitalsByType(type)
        
        // 填充数据 (每天取最新的一条)
        for (dateStr in map.keys.toList()) {
            val itemsOnDate = allVitals.filter { getDateString(it.createdAt) == dateStr }
            // When two readings share a day, the larger createdAt wins. A day with no match gets
            // null.
            map[dateStr] = itemsOnDate.maxByOrNull { it.createdAt }
        }
        return map
    }

    fun getTodayVitals(): List<VitalItem> {
        val todayStr = getTodayDateString()
        return getAllVitals().filter { getDateString(it.createdAt) == todayStr }
    }

    fun getHistoryByType(type: String): List<VitalItem> {
        // Sorting here makes history newest first, however the stored list is ordered.
        return getVitalsByType(type).sortedByDescending { it.createdAt }
    }
}
