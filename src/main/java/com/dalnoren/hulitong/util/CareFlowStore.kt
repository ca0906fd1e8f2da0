/*
 * Persists each care flow's daily checklist progress and note as Gson JSON in MMKVStore, with one
 * entry per flow and date. Reads always return a FlowState: an absent, blank or unparsable entry
 * comes back as an empty state for that date. Changes are read-modify-write: toggleCheck and
 * saveNote load the current state, copy it with one field changed, and save the whole object back.
 * Keys include a "yyyy-MM-dd" string from the device's default locale and clock, and the history
 * helpers read one entry per day.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * 护理流程状态存储 — MMKV 持久化，支持按日期存储历史记录
 *
 * key 格式: "care_flow_state::<flowId>::yyyy-MM-dd"
 */
object CareFlowStore {

    /** 流程类型常量 */
    object FlowKey {
        /**
         * These values equal CareFlowCatalog's flowIds, which lets getFlowItemCount resolve them.
         */
        const val MORNING = "morning"
        const val MEDICATION = "medication"
        const val NIGHT = "night"
        const val VISIT = "visit"
    }

    val FLOW_KEYS = listOf(
        FlowKey.MORNING,
        FlowKey.MEDICATION,
        FlowKey.NIGHT,
        FlowKey.VISIT
    )

    /**
     * 单个流程的状态
     */
    data class FlowState(
        val flowId: String,
        val checkedIndices: Set<Int> = emptySet(),
        val note: String = "",
        val date: String = todayKey()
    )

    /** 获取今天日期字符串 */
    fun todayKey(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    /** 获取过去 N 天的日期列表（含今天），最旧在前 */
    fun pastDaysKeys(days: Int = 7): List<String> {
        // Returns oldest first. With days = 7, index 0 maps to offset -6 and index 6 maps to
        // offset 0 (today). A days value of 0 or less yields an empty list.
        return (0 until days).map { index ->
            getDateKey(-(days - index - 1))
        }
    }

    /** 通用日期格式化 */
    private fun getDateKey(daysOffset: Int): String {
        val cal = Calendar.getInstance()
        // DAY_OF_YEAR arithmetic rolls across month and year boundaries. For example, -1 applied
        // on January 1 gives December 31 of the previous year.
        cal.add(Calendar.DAY_OF_YEAR, daysOffset)
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
    }

    /** 构建存储 key */
    fun stateKey(flowId: String, date: String): String {
        // The date part is not validated, so a read finds a saved entry only if both use the
        // identical date string.
        return "care_flow_state::$flowId::$date"
    }

    /** 获取指定流程的项目总数 */
    fun getFlowItemCount(flowId: String): Int {
        // An unknown flowId yields 0 instead of an error.
        return CareFlowCatalog.find(flowId)?.itemCount ?: 0
    }

    /** 读取某天某流程的状态 */
    fun getState(flowId: String, date: String): FlowState {
        val json = MMKVStore.getString(stateKey(flowId, date), "")
        if (json.isNullOrBlank()) return FlowState(flowId = flowId, date = date)
        return try {
            val parsed = Gson().fromJson(json, FlowState::class.java)
            // The stored date field is replaced with the requested date, so the key decides which
            // day a state belongs to. A JSON literal null parses to null and falls back to an
            // empty state.
            parsed?.copy(date = date) ?: FlowState(flowId = flowId, date = date)
        } catch (_: Exception) {
            // A corrupt entry is read as empty, and the next save for that flow and date
            // overwrites it.
            FlowState(flowId = flowId, date = date)
        }
    }

    /** 保存某天某流程的状态（支持自定义日期） */
    fun saveState(state: FlowState, date: String = state.date) {
        // The copy keeps the JSON date field consistent with the date in the key that is written.
        val s = if (date != state.date) {
            state.copy(date = date)
        } else {
            state
        }
        MMKVStore.putString(stateKey(s.flowId, date), Gson().toJson(s))
    }

    /** 切换某项勾选状态（支持自定义日期） */
    @JvmOverloads
    fun toggleCheck(flowId: String, index: Int, checked: Boolean, date: String = todayKey()) {
        val currentState = getState(flowId, date)
        val newIndices = currentState.checkedIndices.toMutableSet()
        // Checking an index that is already set, or unchecking one that is absent, leaves the set
        // unchanged. The index is not checked against the flow's item count.
        if (checked) newIndices.add(index) else newIndices.remove(index)
        saveState(currentState.copy(checkedIndices = newIndices), date)
    }

    /** 获取某天某流程的已完成项目数 */
    fun getCountByDate(flowId: String, date: String): Int {
        return getState(flowId, date).checkedIndices.size
    }

    /** 读取某流程今天的状态 */
    fun getTodayState(flowId: String): FlowState = getState(flowId, todayKey())

    /** 保存流程状态（今天） */
    fun saveTodayState(state: FlowState) = saveState(state, todayKey())

    /** 保存备注（今天） */
    fun saveNote(flowId: String, note: String) {
        // Only the note is replaced; the checked indices for today are kept.
        val current = getTodayState(flowId)
        saveTodayState(current.copy(note = note))
    }

    /** 获取今天的已完成项目数 */
    fun getTodayCheckedCount(flowId: String): Int = getCountByDate(flowId, todayKey())

    /** 返回最近7天的每日完成数 Map<日期, 完成数>（从新到旧） */
    fun getLast7DaysCheckedCount(flowId: String): LinkedHashMap<String, Int> {
        val result = LinkedHashMap<String, Int>()
        // Ordered newest first, the reverse of pastDaysKeys: i = 0 is today and i = 6 is six days
        // ago. Each day costs a separate MMKV read and parse.
        for (i in 0 until 7) {
            val date = getDateKey(-i)
            result[date] = getCountByDate(flowId, date)
        }
        return result
    }
}
