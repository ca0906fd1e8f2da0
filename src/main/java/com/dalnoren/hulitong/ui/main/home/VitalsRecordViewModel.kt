/*
 * Holds the vitals screen's state: the selected type, the last-7-days blood pressure and glucose
 * maps for the charts, and the history list for the selected type. loadAll reads all three from
 * VitalsStore. setType reloads only the history. addVital and deleteVital write to the store and
 * then reload everything. buildChartDataJson turns the cached 7-day map into a JSON array, so
 * loadAll must have run first or the result is "[]".
 */
package com.dalnoren.hulitong.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.dalnoren.hulitong.util.VitalsStore

/**
 * 体征记录 ViewModel
 */
class VitalsRecordViewModel : ViewModel() {

    /**
     * Starts as "bp", so the first loadAll shows blood pressure history.
     */
    private val _currentType = MutableLiveData<String>("bp")
    val currentType: LiveData<String> = _currentType

    /** 近7天血压：日期 → VitalItem（无数据则为 null） */
    private val _last7DaysBp = MutableLiveData<Map<String, VitalsStore.VitalItem?>>(emptyMap())
    val last7DaysBp: LiveData<Map<String, VitalsStore.VitalItem?>> = _last7DaysBp

    /** 近7天血糖 */
    private val _last7DaysGlucose = MutableLiveData<Map<String, VitalsStore.VitalItem?>>(emptyMap())
    val last7DaysGlucose: LiveData<Map<String, VitalsStore.VitalItem?>> = _last7DaysGlucose

    /** 当前 type 的历史记录（用于列表） */
    private val _history = MutableLiveData<List<VitalsStore.VitalItem>>(emptyList())
    val history: LiveData<List<VitalsStore.VitalItem>> = _history

    fun loadAll() {
        _last7DaysBp.value = VitalsStore.getLast7DaysByType("bp")
        _last7DaysGlucose.value = VitalsStore.getLast7DaysByType("glucose")
        loadHistory()
    }

    private fun loadHistory() {
        // Falls back to "bp" if the value is ever null.
        val type = _currentType.value ?: "bp"
        _history.value = VitalsStore.getHistoryByType(type)
    }

    fun setType(type: String) {
        // Skips the reload when the same type is selected again.
        if (_currentType.value == type) return
        _currentType.value = type
        loadHistory()
    }

    fun addVital(item: VitalsStore.VitalItem) {
        VitalsStore.addVital(item)
        // Reloads the charts as well as the history, because a new reading can change any of the
        // 7-day maps.
        loadAll()
    }

    fun deleteVital(id: String) {
        VitalsStore.deleteVital(id)
        loadAll()
    }

    fun buildChartDataJson(type: String): String {
        // Any type other than "bp" reads the glucose map.
        val last7 = if (type == "bp") _last7DaysBp.value else _last7DaysGlucose.value
        val list = last7?.entries?.map { (dateStr, item) ->
            val monthDay = dateStr.takeLast(5)
            if (item == null) {
                // Days without a reading still get an entry, so the chart keeps one point per day.
                mapOf("date" to monthDay, "sys" to null, "dia" to null, "glucose" to null)
            } else {
                mapOf(
                    "date" to monthDay,
                    "sys" to item.systolic,
                    "dia" to item.diastolic,
                    "glucose" to item.glucose
                )
            }
        } ?: emptyList()
        return Gson().toJson(list)
    }
}
