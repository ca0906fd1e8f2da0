/*
 * Keeps the medicine list, today's per-period check-ins and a dated history of past check-ins as
 * Gson JSON strings in MMKVStore. Today's list is tied to a stored date, and getTodayCheckins and
 * saveTodayCheckins first call ensureTodayCheckins. On a new day, that call archives the old
 * list's checked entries into history as "medicineId|period" slot keys and starts an empty list.
 * Date-aware methods send today's date to the live list and any other date to history, which is
 * capped at the 90 latest dates. The counting helpers combine the period flags on each medicine
 * with the checked entries.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.LinkedHashMap

/** Splits [slot] at the first '|' into a pair; null if the separator is missing, first or last. */
internal fun parseSlotKey(slot: String): Pair<String, String>? {
    val p = slot.indexOf('|')
    return when {
        // For example, "abc|早晨" gives ("abc", "早晨"), while "|早晨", "abc|" and "abc" give null; only
        // the first '|' splits, so "a|b|c" gives ("a", "b|c").
        p <= 0 || p == slot.length - 1 -> null
        else -> slot.substring(0, p) to slot.substring(p + 1)
    }
}

object MedicineStore {

    /**
     * One medicine with its schedule as four period flags; check-ins and history slot keys refer
     * to it by id.
     */
    data class MedicineItem(
        val id: String = java.util.UUID.randomUUID().toString(),
        val name: String,
        val dosage: String = "",        // 每次用量
        val periodMorning: Boolean = false,
        val periodNoon: Boolean = false,
        val periodEvening: Boolean = false,
        val periodNight: Boolean = false,
        val days: String = "",
        val notes: String = "",
        val createdAt: Long = System.currentTimeMillis()
    ) {
        /**
         * Lists the set flags in the fixed order 早晨, 午间, 晚间, 睡前, matching PERIODS; the list is
         * empty when no flag is set.
         */
        fun periods(): List<String> {
            val list = mutableListOf<String>()
            if (periodMorning) list.add("早晨")
            if (periodNoon) list.add("午间")
            if (periodEvening) list.add("晚间")
            if (periodNight) list.add("睡前")
            return list
        }

        /** 返回今日各时段打卡状态 */
        fun getAllPeriodsWithStatus(): List<Pair<String, Boolean>> {
            // Reads today's check-ins on every call, which can roll the stored day over; a period
            // is true only for a checked entry with this id.
            val todayCheckins = getTodayCheckins()
            return periods().map { p -> Pair(p, todayCheckins.any { it.medicineId == id && it.period == p && it.checked }) }
        }
    }

    private const val KEY_MEDICINE_LIST = "medicine_list"
    private const val KEY_MEDICATION_CHECKIN_LIST = "medication_checkin_list"
    private const val KEY_MEDICATION_CHECKIN_DATE = "medication_checkin_date"
    private const val KEY_CHECKIN_HISTORY = "medication_checkin_history"  // 历史打卡记录

    /**
     * The toggle state for one medicine and period today; toggling off keeps the entry with
     * checked false instead of removing it.
     */
    data class MedicationCheckin(
        val medicineId: String,
        val period: String,   // "早晨" "午间" "晚间" "睡前"
        val checked: Boolean = false
    )

    /**
     * Sets the order used to sort periods, and its first period receives the legacy history
     * counts.
     */
    val PERIODS = listOf("早晨","午间","晚间","睡前")

    // ─── Medicine List ───

    fun getMedicineList(): List<MedicineItem> {
        /**
         * Missing, unparseable or "null" JSON yields an empty list rather than an error.
         */
        val json = MMKVStore.getString(KEY_MEDICINE_LIST, "[]")
        return try {
            val type = object : TypeToken<List<MedicineItem>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Appends without checking whether the id already exists; updateMedicine is the path that
     * replaces an item by id.
     */
    fun addMedicine(item: MedicineItem) {
        val list = getMedicineList().toMutableList()
        list.add(item)
        saveList(list)
    }

    fun deleteMedicine(id: String) {
        val list = getMedicineList().toMutableList()
        list.removeAll { it.id == id }
        saveList(list)
        // Today's checkins for this id go too, so the counts hold only medicines that exist.
        saveTodayCheckins(getTodayCheckins().filter { it.medicineId != id })
    }

    fun updateMedicine(item: MedicineItem) {
        val list = getMedicineList().toMutableList()
        val idx = list.indexOfFirst { it.id == item.id }
        // An unknown id is appended, so updating a deleted medicine adds it back.
        if (idx >= 0) list[idx] = item else list.add(item)
        saveList(list)
    }

    private fun saveList(list: List<MedicineItem>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_MEDICINE_LIST, json)
    }

    /** 获取当天待吃的时段列表（去重排序） */
    fun getPendingPeriods(): List<String> {
        // Gives the union of scheduled periods across all medicines, each once, in PERIODS order;
        // a medicine at 睡前 and another at 早晨 and 睡前 give [早晨, 睡前].
        return getMedicineList()
            .flatMap { it.periods() }
            .distinct()
            .sortedBy { PERIODS.indexOf(it) }
    }

    fun hasMedicines(): Boolean = getMedicineList().isNotEmpty()

    /** 获取今天的日期字符串 */
    fun getTodayDateString(): String {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        return sdf.format(java.util.Date())
    }

    /** 按偏移天数获取日期字符串，0=今天, -1=昨天, 1=明天 */
    fun getDateKey(daysOffset: Int): String {
        val cal = java.util.Calendar.getInstance()
        cal.add(java.util.Calendar.DAY_OF_YEAR, daysOffset)
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        return sdf.format(cal.time)
    }

    // ─── Today Checkins ───

    private fun ensureTodayCheckins() {
        // Rolls the live list over lazily on the first access of a new day. On first use the
        // stored date is empty, so archiving does nothing and only the reset happens.
        val today = getTodayDateString()
        val stored = MMKVStore.getString(KEY_MEDICATION_CHECKIN_DATE, "")
        if (stored != today) {
            // 归档昨天的打卡数据到历史
            archiveIfNeeded()
            MMKVStore.putString(KEY_MEDICATION_CHECKIN_DATE, today)
            MMKVStore.putString(KEY_MEDICATION_CHECKIN_LIST, "[]")
        }
    }

    fun getTodayCheckins(): List<MedicationCheckin> {
        // Must run before the read, so that a list from an earlier day is never returned as
        // today's.
        ensureTodayCheckins()
        val json = MMKVStore.getString(KEY_MEDICATION_CHECKIN_LIST, "[]")
        return try {
            val type = object : TypeToken<List<MedicationCheckin>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveTodayCheckins(list: List<MedicationCheckin>) {
        // Runs the rollover before writing, so the list is stored under today's date.
        ensureTodayCheckins()
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_MEDICATION_CHECKIN_LIST, json)
    }

    fun toggleCheckin(medicineId: String, period: String) {
        ensureTodayCheckins()
        val list = getTodayCheckins().toMutableList()
        // Entries match on medicine id and period together; a first toggle creates the entry
        // already checked.
        val idx = list.indexOfFirst { it.medicineId == medicineId && it.period == period }
        if (idx >= 0) {
            list[idx] = list[idx].copy(checked = !list[idx].checked)
        } else {
            list.add(MedicationCheckin(medicineId, period, true))
        }
        saveTodayCheckins(list)
    }

    /** 指定日期的打卡切换（支持回溯历史） */
    fun toggleCheckinOnDate(date: String, medicineId: String, period: String) {
        if (date == getTodayDateString()) {
            return toggleCheckin(medicineId, period)
        }
        // Past dates edit the history entry's slot set: the slot key is removed if present and
        // added if absent, and a date with no entry gets a new one.
        val history = getHistory().toMutableList()
        val idx = history.indexOfFirst { it.date == date }
        val dc = if (idx >= 0) history[idx] else DailyCheckin(date)
        val slot = slotKey(medicineId, period)
        val newDc = dc.copy(slots = if (dc.slots.contains(slot)) dc.slots - slot else dc.slots + slot)
        if (idx >= 0) history[idx] = newDc else history.add(newDc)
        // saveHistory keeps only the 90 latest dates, so an edit to a date older than all of those
        // is dropped on save.
        saveHistory(history)
    }

    /** 生成 "medicineId|period" 形式的时段键 */
    fun slotKey(medicineId: String, period: String): String = "$medicineId|$period"

    fun isPeriodChecked(medicineId: String, period: String): Boolean {
        return getTodayCheckins().any { it.medicineId == medicineId && it.period == period && it.checked }
    }

    /** 指定日期的某时段是否已打卡 */
    fun isPeriodCheckedOnDate(date: String, medicineId: String, period: String): Boolean {
        if (date == getTodayDateString()) {
            return isPeriodChecked(medicineId, period)
        }
        // Only the slot set is consulted; a legacy checked count belongs to no medicine, so it
        // never makes this true.
        val dc = getHistory().firstOrNull { it.date == date }
        return dc?.slots?.contains(slotKey(medicineId, period)) ?: false
    }

    /** 今日待吃总数（未打卡的时段数） */
    fun getTodayPendingMedicineCount(): Int {
        if (!hasMedicines()) return 0
        val checkins = getTodayCheckins()
        var total = 0
        for (m in getMedicineList()) {
            total += (if (m.periodMorning) 1 else 0) +
                     (if (m.periodNoon) 1 else 0) +
                     (if (m.periodEvening) 1 else 0) +
                     (if (m.periodNight) 1 else 0)
        }
        // A checkin for a period since unset on its medicine still counts as done, so the result is
        // clamped at zero.
        // Example: morning+evening plus night gives 3 scheduled slots; 1 checked leaves 2.
        val done = checkins.count { it.checked }
        return (total - done).coerceAtLeast(0)
    }

    fun isTodayAllChecked(): Boolean {
        // With no medicines this is false, even though the pending count is 0.
        return hasMedicines() && getTodayPendingMedicineCount() == 0
    }

    /** 获取今日已打卡时段数 */
    fun getTodayCheckedCount(): Int {
        // Counts every checked entry, including entries for periods no longer scheduled on their
        // medicine.
        return getTodayCheckins().count { it.checked }
    }

    // ─── History ───

    @Suppress("unused")
    data class DailyCheckin(
        val date: String,
        val slots: Set<String> = emptySet(),  // "medicineId|period" keys
        val checked: Int = 0                 // 旧格式的打卡数，计入第一个时段
    ) {
        fun totalChecked() = slots.size + checked
        /**
         * Groups slots by their period part and adds the legacy count to the first period, so
         * slots {"a|早晨", "b|晚间"} with checked 2 give 早晨 3 and 晚间 1; keys that parseSlotKey rejects
         * are skipped.
         */
        fun byPeriod(): Map<String, Int> {
            val periods = mutableMapOf<String, Int>()
            for (slot in slots) {
                val p = parseSlotKey(slot)?.second ?: continue
                periods[p] = (periods[p] ?: 0) + 1
            }
            if (checked > 0) {
                val p = PERIODS.first()
                periods[p] = (periods[p] ?: 0) + checked
            }
            return periods
        }
    }

    private fun getHistory(): List<DailyCheckin> {
        val json = MMKVStore.getString(KEY_CHECKIN_HISTORY, "[]")
        return try {
            val type = object : com.google.gson.reflect.TypeToken<List<DailyCheckin>>() {}.type
            com.google.gson.Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveHistory(list: List<DailyCheckin>) {
        // Dates are yyyy-MM-dd strings, so a descending string sort puts the newest first and
        // take(90) drops the oldest.
        MMKVStore.putString(KEY_CHECKIN_HISTORY, com.google.gson.Gson().toJson(list.sortedByDescending { it.date }.take(90)))
    }

    /** 切换天打卡时检查是否需要归档昨日数据 */
    private fun archiveIfNeeded() {
        val today = getTodayDateString()
        val lastDate = MMKVStore.getString(KEY_MEDICATION_CHECKIN_DATE, "")
        // There is nothing to archive before the first stored date, or while the stored date is
        // still today.
        if (lastDate.isEmpty() || lastDate == today) return

        // 把昨天的 checked 集合存入历史
        val json = MMKVStore.getString(KEY_MEDICATION_CHECKIN_LIST, "[]")
        val yesterday: List<MedicationCheckin> = try {
            val type = object : TypeToken<List<MedicationCheckin>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
        val checked = yesterday.filter { it.checked }.map { slotKey(it.medicineId, it.period) }.toSet()
        // A day with no checked slots gets no history entry and later reads as 0; otherwise any
        // existing entry for that date is replaced, not merged.
        if (checked.isNotEmpty()) {
            val history = getHistory().filter { it.date != lastDate }
            saveHistory(history + DailyCheckin(lastDate, checked, 0))
        }
        // Writes the same date and empty list that ensureTodayCheckins writes again after calling
        // this.
        MMKVStore.putString(KEY_MEDICATION_CHECKIN_DATE, today)
        MMKVStore.putString(KEY_MEDICATION_CHECKIN_LIST, "[]")
    }

    /** 获取最近 N 天的打卡汇总 */
    fun getRecentCheckinDays(days: Int = 7): LinkedHashMap<String, Int> {
        val history = getHistory()
        val data = linkedMapOf<String, Int>()
        for (dc in history) {
            // Each day's total is its slot count plus its legacy count.
            data[dc.date] = dc.totalChecked()
        }
        val result = linkedMapOf<String, Int>()
        val cal = java.util.Calendar.getInstance()
        // Starts days - 1 days back and steps forward, so the map runs oldest first and ends at
        // today; days = 3 gives the day before yesterday, yesterday and today, and 0 or less gives
        // an empty map.
        cal.add(java.util.Calendar.DAY_OF_YEAR, -(days - 1))
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        for (i in 0 until days) {
            val date = sdf.format(cal.time)
            // Today reads the live list, because it is archived only when the next day begins.
            val checked = if (date == getTodayDateString()) {
                getTodayCheckedCount()
            } else {
                data[date] ?: 0
            }
            result[date] = checked
            cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
        }
        return result
    }

    // ─── Calendar helpers ───

    /** 获取今日总剂量条目数 */
    fun getTodayTotalCount(): Int {
        // Uses the same per-medicine flag sum as the pending count, without subtracting check-ins.
        if (!hasMedicines()) return 0
        var total = 0
        for (m in getMedicineList()) {
            total += (if (m.periodMorning) 1 else 0) +
                     (if (m.periodNoon) 1 else 0) +
                     (if (m.periodEvening) 1 else 0) +
                     (if (m.periodNight) 1 else 0)
        }
        return total
    }

    /** 获取各时段的总药物项数 */
    fun getTotalSlotsByPeriod(): Map<String, Int> {
        // A period that no medicine uses is absent from the map rather than mapped to 0.
        val result = mutableMapOf<String, Int>()
        for (m in getMedicineList()) {
            if (m.periodMorning) result["早晨"] = (result["早晨"] ?: 0) + 1
            if (m.periodNoon) result["午间"] = (result["午间"] ?: 0) + 1
            if (m.periodEvening) result["晚间"] = (result["晚间"] ?: 0) + 1
            if (m.periodNight) result["睡前"] = (result["睡前"] ?: 0) + 1
        }
        return result
    }

    /** 获取某天各时段的打卡数量 */
    fun getCheckinByPeriodForDate(date: String): Map<String, Int> {
        // Today counts the checked live entries by period; other dates use the archived breakdown,
        // and a date without history gives an empty map.
        if (date == getTodayDateString()) {
            val map = mutableMapOf<String, Int>()
            for (c in getTodayCheckins().filter { it.checked }) {
                map[c.period] = (map[c.period] ?: 0) + 1
            }
            return map
        }
        val dc = getHistory().firstOrNull { it.date == date }
        return dc?.byPeriod() ?: emptyMap()
    }

}
