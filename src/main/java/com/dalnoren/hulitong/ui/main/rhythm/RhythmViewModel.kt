/*
 * Holds the Rhythm tab's chosen week offset and vital-sign tag as LiveData, and derives per-day
 * chart data for that week. shiftWeek and resetToThisWeek change the offset and then call rebuild,
 * which recomputes the range label and a Monday-to-Sunday list of seven DaySnapshots. The query
 * methods take such a list, turn each day into a yyyy-MM-dd key and read the stores directly, so
 * each call reflects current store contents. "Today" is read from Calendar.getInstance on every
 * build, so refresh re-marks it without changing the offset.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.VitalsStore
import com.dalnoren.hulitong.util.WaterIntakeStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// 节律 Tab 的 ViewModel：持有"本周"日期窗口的 LiveData 状态与派生数据。
//
// 【状态】
//   weekOffset   : 当前周相对于"本周"的偏移（0=本周，-1=上周，+1=下周）。限制在 ±4，支持 reset
//   selectedVitalType : 生理指标图表选中的指标 tag（默认 "bp"）

/** 节律 Tab 内部 ViewModel。 */
class RhythmViewModel : ViewModel() {

    // ---- 状态层 ----

    private val _weekOffset = MutableLiveData(0)
    val weekOffset: LiveData<Int> = _weekOffset

    /**
     * Label and week start at offset 0, matching _weekOffset's initial value, so the first
     * observers see a consistent week.
     */
    private val _weekLabel = MutableLiveData(computeWeekLabel(0))
    val weekLabel: LiveData<String> = _weekLabel

    /** 当周 7 天的快照；按周一→周日排序，每次 weekOffset 变化时重新计算。 */
    private val _week = MutableLiveData(buildWeekSnapshots(0))
    val week: LiveData<List<DaySnapshot>> = _week

    /**
     * The default "bp" is the same tag systolicByDay passes to VitalsStore; setVitalType only
     * stores the tag and never rebuilds the week.
     */
    private val _selectedVitalType = MutableLiveData("bp")
    val selectedVitalType: LiveData<String> = _selectedVitalType

    // ---- 周日期窗口控制 ----

    fun shiftWeek(delta: Int) {
        // A null offset counts as 0. For example, at offset 4 a delta of +1 gives 5, which clamps
        // back to 4; that equals the current value, so the method returns without emitting or
        // rebuilding.
        val newOffset = (_weekOffset.value ?: 0) + delta
        val clamped = newOffset.coerceIn(-MAX_WEEK_OFFSET, MAX_WEEK_OFFSET)
        if (clamped == _weekOffset.value) return
        _weekOffset.value = clamped
        rebuild()
    }

    fun resetToThisWeek() {
        // Skipping when already at 0 avoids re-emitting an unchanged week to observers.
        if (_weekOffset.value == 0) return
        _weekOffset.value = 0
        rebuild()
    }

    fun isThisWeek(): Boolean = (_weekOffset.value ?: 0) == 0

    fun setVitalType(type: String) {
        if (_selectedVitalType.value == type) return
        _selectedVitalType.value = type
    }

    fun refresh() = rebuild()

    /**
     * The caller sets the offset first, because rebuild reads it back from _weekOffset; the label
     * is updated before the snapshot list.
     */
    private fun rebuild() {
        val off = _weekOffset.value ?: 0
        _weekLabel.value = computeWeekLabel(off)
        _week.value = buildWeekSnapshots(off)
    }

    // ---- 查询方法：UI 层调用，直接读 store ----

    /**
     * 热力图数据：4 行（4 类护理流程）× 7 列（周一到周日），每格带该日完成百分比（0~100）。
     *
     * @return List(4 flowIds) of List(7 days) of HeatCell
     */
    fun heatGrid(days: List<DaySnapshot>): List<List<HeatCell>> =
        HEAT_FLOW_IDS.map { flowId ->
            val total = CareFlowStore.getFlowItemCount(flowId)
            // Each row has one cell per entry in days, in the same order.
            days.map { day ->
                val key = isoKey(day.calendar)
                val done = CareFlowStore.getCountByDate(flowId, key)
                // Integer percent, e.g. 3 of 5 items gives 300/5 = 60, and 7 of 5 clamps to 100. A
                // flow with no items gives 0 instead of dividing by zero.
                val percent = if (total <= 0) 0 else ((done * 100) / total).coerceIn(0, 100)
                HeatCell(done, total, percent)
            }
        }

    /** 4 行对应的标题字符串资源。 */
    val heatRowTitles: List<Int> get() = HEAT_ROW_TITLE_RES

    /**
     * 打卡热力图使用的"日 → 时间段 → 次数" Map。
     * 按 [days] 的日期 key 逐日调用 [MedicineStore.getCheckinByPeriodForDate]。
     */
    fun checkinByPeriod(days: List<DaySnapshot>): Map<String, Map<String, Int>> =
        days.associate { isoKey(it.calendar) to MedicineStore.getCheckinByPeriodForDate(isoKey(it.calendar)) }

    /**
     * 本周打卡整体进度（用于卡片摘要文字）。
     *
     * @return 0~100 的百分比；每日总时段数为 0 时返回 -1
     */
    fun weeklyCompliance(days: List<DaySnapshot>): Int {
        // The denominator is the number of slots in one day times the number of elapsed days. For
        // example, 3 slots and 4 elapsed days give 12, and 9 check-ins give 900/12 = 75.
        val slotsTotal = MedicineStore.getTotalSlotsByPeriod().values.sum()
        if (slotsTotal <= 0) return -1
        val done = days.sumOf { day ->
            MedicineStore.getCheckinByPeriodForDate(isoKey(day.calendar)).values.sum()
        }
        // 只统计不晚于当前时刻的天数（不含未来），至少按 1 天计
        val nowCal = Calendar.getInstance()
        // Each snapshot calendar carries the time of day at which it was built, so today counts as
        // elapsed. A wholly future week has 0 such days, which coerceAtLeast raises to 1.
        val passedDays = days.count { !it.calendar.after(nowCal) }.coerceAtLeast(1)
        val denom = slotsTotal * passedDays
        if (denom <= 0) return -1
        return ((done * 100) / denom).coerceIn(0, 100)
    }

    /** 血压折线：每天一个收缩压点。 */
    fun systolicByDay(days: List<DaySnapshot>): List<Float?> {
        // Days with no blood-pressure record map to null, leaving a gap in the line rather than a
        // zero point.
        val byDay = VitalsStore.getByTypeForDates("bp", days.map { isoKey(it.calendar) })
        return days.map { byDay[isoKey(it.calendar)]?.systolic?.toFloat() }
    }

    /** 血压折线第二条线：舒张压。 */
    fun diastolicByDay(days: List<DaySnapshot>): List<Float?> {
        val byDay = VitalsStore.getByTypeForDates("bp", days.map { isoKey(it.calendar) })
        return days.map { byDay[isoKey(it.calendar)]?.diastolic?.toFloat() }
    }

    /** 血糖折线：每天一个点。 */
    fun glucoseByDay(days: List<DaySnapshot>): List<Float?> {
        val byDay = VitalsStore.getByTypeForDates("glucose", days.map { isoKey(it.calendar) })
        return days.map { byDay[isoKey(it.calendar)]?.glucose }
    }

    /** 每日饮水量，单位 ml；无记录为 0。 */
    fun waterByDay(days: List<DaySnapshot>): List<Int> {
        val byDay = WaterIntakeStore.getMlForDates(days.map { isoKey(it.calendar) })
        // Unlike the vitals lists, a missing water record becomes 0 rather than null.
        return days.map { byDay[isoKey(it.calendar)] ?: 0 }
    }

    /** "今日"饮水量。 */
    fun todayWaterMl(): Int = WaterIntakeStore.getTodayWaterMl()

    /** 今日在当周中的索引（0~6），如果今天不在本周就返回 -1。 */
    fun todayIndexIn(days: List<DaySnapshot>): Int = days.indexOfFirst { it.isToday }

    // ---- 内部计算 ----

    private fun buildWeekSnapshots(offset: Int): List<DaySnapshot> {
        // With Monday as first day of week, setting DAY_OF_WEEK to Monday stays inside the current
        // Monday-started week, so a Sunday moves back six days. The offset then shifts by whole
        // weeks, e.g. -1 gives last Monday.
        val monday = Calendar.getInstance().apply {
            firstDayOfWeek = Calendar.MONDAY
            set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            add(Calendar.DAY_OF_YEAR, offset * 7)
        }
        val today = Calendar.getInstance()
        // Each day clones Monday before adding idx, so the shared Monday calendar is never moved.
        return (0..6).map { idx ->
            val cal = (monday.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, idx) }
            // 0=周一 → 6=周日
            val weekday = WEEKDAY_LABELS[(cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7]
            val dateLabel = SimpleDateFormat("MM-dd", Locale.getDefault()).format(cal.time)
            // Compares only year and day-of-year, so the differing times of day do not matter.
            val isToday = isSameDay(cal, today)
            DaySnapshot(weekday = weekday, dateLabel = dateLabel, isToday = isToday, calendar = cal)
        }
    }

    /**
     * Repeats the Monday calculation from buildWeekSnapshots and formats both ends, e.g. "3月4日 -
     * 3月10日"; adding 6 days mutates only this local calendar.
     */
    private fun computeWeekLabel(offset: Int): String {
        val monday = Calendar.getInstance().apply {
            firstDayOfWeek = Calendar.MONDAY
            set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            add(Calendar.DAY_OF_YEAR, offset * 7)
        }
        val fmt = SimpleDateFormat("M月d日", Locale.getDefault())
        val monTxt = fmt.format(monday.time)
        monday.add(Calendar.DAY_OF_YEAR, 6)
        val sunTxt = fmt.format(monday.time)
        return "$monTxt - $sunTxt"
    }

    /**
     * This yyyy-MM-dd string is the per-day key for every store lookup in this class.
     */
    private fun isoKey(cal: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)

    private fun isSameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    companion object {
        const val WATER_TARGET_ML = 1500
        const val GLUCOSE_TARGET = 7.0f

        // 周偏移上下限：允许回看/前瞻各 4 周
        const val MAX_WEEK_OFFSET = 4

        // 4 类护理流程的固定顺序与对应的行标题
        val HEAT_FLOW_IDS = listOf("morning", "medication", "visit", "night")
        // Index i must match HEAT_FLOW_IDS[i], because heatGrid rows follow that list's order.
        val HEAT_ROW_TITLE_RES = listOf(
            R.string.rhythm_heat_row_morning,
            R.string.rhythm_heat_row_med,
            R.string.rhythm_heat_row_day,
            R.string.rhythm_heat_row_night,
        )

        // 热力图色阶背景，5 档（l0~l4）
        val HEAT_BG_RES = intArrayOf(
            R.drawable.bg_heat_l0,
            R.drawable.bg_heat_l1,
            R.drawable.bg_heat_l2,
            R.drawable.bg_heat_l3,
            R.drawable.bg_heat_l4,
        )

        // Indexed 0 = Monday through (DAY_OF_WEEK - MONDAY + 7) % 7; for example, Sunday (1) gives
        // (1 - 2 + 7) % 7 = 6.
        private val WEEKDAY_LABELS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    }
}
