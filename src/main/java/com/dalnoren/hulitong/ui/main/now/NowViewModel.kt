/*
 * Builds the home screen's state from several singleton stores: clock text, a time-of-day
 * greeting, status chips, the main call-to-action card and an eight-node care timeline. The stores
 * are read at the moment each value is rebuilt, and none of their data is cached here, so callers
 * must call refresh() after changing store data. Chips rebuild when the task counts or the
 * revision counter change. Nodes rebuild when the revision counter or the chips change, so one
 * revision bump can rebuild the nodes twice. The action card changes only when refreshAction is
 * called, and no store change triggers it.
 */
package com.dalnoren.hulitong.ui.main.now

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AbnormalEventStore
import com.dalnoren.hulitong.util.AppointmentStore
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.ObservationStore
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.VitalsStore
import com.dalnoren.hulitong.util.WaterIntakeStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 今页 ViewModel：页头时钟与问候语、顶部状态 chip、主 CTA 以及今日看护时间轴（8 节点）。
 */
class NowViewModel : ViewModel() {

    // ── 时段常量 ──
    companion object {
        /**
         * These internal period keys drive timeline lookups; storePeriod maps them by position to
         * MedicineStore.PERIODS, and an unknown key passes through unchanged because indexOf
         * returns -1 and getOrElse falls back to the input.
         */
        const val PERIOD_MORNING = "morning"
        const val PERIOD_NOON = "noon"
        const val PERIOD_EVENING = "evening"
        const val PERIOD_NIGHT = "night"
        /**
         * Serves both as the initial task total and as the fallback whenever the task total
         * LiveData reads null.
         */
        const val DEFAULT_TASK_TOTAL = 7

        /** MedicineStore 记录打卡用的时段名（早晨/午间/晚间/睡前），与其他页面一致。 */
        fun storePeriod(period: String): String =
            MedicineStore.PERIODS.getOrElse(listOf(PERIOD_MORNING, PERIOD_NOON, PERIOD_EVENING, PERIOD_NIGHT).indexOf(period)) { period }
    }

    // ── 内部状态 ──
    private val _nowText = MutableLiveData(formatNow())
    /**
     * The greeting is computed once at construction and changes afterwards only through
     * refreshClock.
     */
    private val _greetingTextRes = MutableLiveData(greetingResFor(currentHour()))
    private val _checkedTaskCount = MutableLiveData(0)
    private val _taskTotalCount = MutableLiveData(DEFAULT_TASK_TOTAL)
    /**
     * Observers never use this number; each increment is only a change signal that makes the chips
     * and nodes re-read the stores.
     */
    private val _revision = MutableLiveData(0)   // 多 Store 变更触发 nodes 派生

    // ── 对外 LiveData ──
    val nowText: LiveData<String> = _nowText
    val greetingTextRes: LiveData<Int> = _greetingTextRes
    /** 老人名字（来自 ProfileStore） */
    fun elderName(): String = ProfileStore.name.ifBlank { "" }

    /**
     * Chips has no value until the mediator is observed. Each of the three sources already holds a
     * value, so on first activation recomputeChips can run up to three times.
     */
    private val _chips = MediatorLiveData<NowChips>()
    val chips: LiveData<NowChips> = _chips

    /**
     * Stays Loading until the first refreshAction call.
     */
    private val _action = MutableLiveData<NowAction>(NowAction.Loading)
    val action: LiveData<NowAction> = _action

    private val _nodes = MediatorLiveData<List<NodeState>>()
    val nodes: LiveData<List<NodeState>> = _nodes

    /**
     * The nodes get an initial value here, so the timeline can render before any source fires.
     */
    init {
        // chips 联动：3 个触发源任一变化 → 重新装配
        _chips.addSource(_checkedTaskCount) { recomputeChips() }
        _chips.addSource(_taskTotalCount) { recomputeChips() }
        _chips.addSource(_revision) { recomputeChips() }

        // nodes 联动：_revision + _chips 变更 → 重新装配
        _nodes.value = buildNodes()
        _nodes.addSource(_revision) { _nodes.value = buildNodes() }
        // Every chips rebuild also rebuilds the nodes, even though buildNodes does not read the
        // chips.
        _nodes.addSource(_chips) { _nodes.value = buildNodes() }
    }

    /**
     * Reads the medicine, water and abnormal-event counts straight from their stores at call time;
     * only the task counts come from this ViewModel.
     */
    private fun recomputeChips() {
        _chips.value = NowChips(
            MedicineStore.getTodayCheckedCount(),
            MedicineStore.getTodayTotalCount(),
            _checkedTaskCount.value ?: 0,
            _taskTotalCount.value ?: DEFAULT_TASK_TOTAL,
            WaterIntakeStore.getTodayWaterMl(),
            AbnormalEventStore.getCount()
        )
    }

    /** 变动触发刷新：递增 revision，驱动 chips/nodes 重新装配 */
    fun refresh() {
        _revision.value = (_revision.value ?: 0) + 1
    }

    /** 把任务打卡数刷到 ViewModel，触发 chips/nodes 重派生 */
    fun setTaskProgress(checked: Int, total: Int) {
        // Skipping identical values avoids needless rebuilds. When both values change, the two
        // assignments each trigger recomputeChips, so the chips and nodes rebuild twice.
        if (_checkedTaskCount.value == checked && _taskTotalCount.value == total) return
        _checkedTaskCount.value = checked
        _taskTotalCount.value = total
    }

    /** 刷新页头时钟 + 时段问候语 */
    fun refreshClock() {
        _nowText.value = formatNow()
        _greetingTextRes.value = greetingResFor(currentHour())
        // Bumping the revision makes the timeline re-read the stores, so node states that depend
        // on the time of day stay current with the clock.
        _revision.value = (_revision.value ?: 0) + 1   // 顺便通知时间轴刷
    }

    /** 主 CTA 状态更新（基于当前任务/药品计算）*/
    fun refreshAction(firstPendingTaskTitle: String?, pendingTaskCount: Int) {
        // Pending medicine always outranks tasks. The card names a timeline period that still has
        // unchecked doses, the current hour's first, with that period's own count.
        val medPeriods = listOf(PERIOD_MORNING, PERIOD_NOON, PERIOD_EVENING)
        // The current period is tried first, then morning, noon and evening in order. For example,
        // at 13:00 the candidates are noon, morning, noon, evening. At 23:00 the period is night,
        // which the filter removes, leaving morning, noon, evening. Night doses therefore never
        // produce a MedAction.
        val pendingPeriod = (listOf(periodFor(currentHour())).filter { it in medPeriods } + medPeriods)
            .firstOrNull { pendingCountFor(it) > 0 }
        _action.value = when {
            pendingPeriod != null -> NowAction.MedAction(pendingPeriod, pendingCountFor(pendingPeriod))
            // A task card needs both a positive count and a non-null title; otherwise, with no
            // pending medicine, the action is AllDone.
            pendingTaskCount > 0 && firstPendingTaskTitle != null ->
                NowAction.TaskAction(firstPendingTaskTitle, pendingTaskCount)
            else -> NowAction.AllDone
        }
    }

    // ────────────────────────────────────────────────────────────
    // Nodes 装配（8 节点）
    // ────────────────────────────────────────────────────────────

    private fun buildNodes(): List<NodeState> = listOf(
        // 1. 早 · 晨间 → 必须完成晨间看护流程全部项
        node(1, "06:30", NodeType.CARE, R.string.now_node_1_title,
            done = isCareFlowDone("morning"),
            target = NowTargets.CARE_MORNING,
            subtitleFmtRes = R.string.now_node_1_subtitle_fmt,
            subtitleArg = getCheckedOfToday("morning"),
            subtitleTotal = CareFlowStore.getFlowItemCount("morning")),

        // 2. 早 · 晨药 → 早上服药
        node(2, "08:00", NodeType.MEDICATION, R.string.now_node_2_title,
            done = isPeriodFullyChecked(PERIOD_MORNING),
            target = NowTargets.MED_MORNING,
            subtitleFmtRes = R.string.now_node_med_subtitle_fmt,
            subtitleArg = pendingCountFor(PERIOD_MORNING)),

        // 3. 上午 · 早间巡测 → 只要测了任意一项就算做完
        node(3, "09:30", NodeType.VITALS, R.string.now_node_3_title,
            done = VitalsStore.isAnyVitalRecordedToday(),
            target = NowTargets.VITALS_INLINE,
            subtitleRes = R.string.now_node_3_subtitle),

        // 4. 午 · 午药 → 中午服药
        node(4, "12:00", NodeType.MEDICATION, R.string.now_node_4_title,
            done = isPeriodFullyChecked(PERIOD_NOON),
            target = NowTargets.MED_NOON,
            subtitleFmtRes = R.string.now_node_med_subtitle_fmt,
            subtitleArg = pendingCountFor(PERIOD_NOON)),

        // 5. 午 · 今日预约 → 有无待响应预约
        node(5, "15:00", NodeType.APPOINTMENT, R.string.now_node_5_title,
            done = AppointmentStore.getPending().isEmpty(),
            target = NowTargets.APPOINTMENT,
            subtitleFmtRes = R.string.now_node_5_subtitle_fmt,
            subtitleArg = AppointmentStore.getPendingCount()),

        // 6. 晚 · 晚药 → 晚上服药
        node(6, "19:00", NodeType.MEDICATION, R.string.now_node_6_title,
            done = isPeriodFullyChecked(PERIOD_EVENING),
            target = NowTargets.MED_EVENING,
            subtitleFmtRes = R.string.now_node_med_subtitle_fmt,
            subtitleArg = pendingCountFor(PERIOD_EVENING)),

        // 7. 晚 · 晚间看护 → 必须完成晚间看护流程全部项
        node(7, "21:30", NodeType.CARE, R.string.now_node_7_title,
            done = isCareFlowDone("night"),
            target = NowTargets.CARE_NIGHT,
            subtitleFmtRes = R.string.now_node_7_subtitle_fmt,
            subtitleArg = getCheckedOfToday("night"),
            subtitleTotal = CareFlowStore.getFlowItemCount("night")),

        // 8. 晚 · 晚间观察 → 晚间观察记录是否完成
        node(8, "22:00", NodeType.OBSERVATION, R.string.now_node_8_title,
            done = ObservationStore.isRecordedToday(),
            target = NowTargets.OBS_INLINE,
            subtitleRes = R.string.now_node_8_subtitle)
    )

    /**
     * Passes its arguments unchanged into NodeState, in the same order. Each node sets either
     * subtitleRes or subtitleFmtRes, and the unused counts default to zero.
     */
    private fun node(
        id: Int,
        time: String,
        type: NodeType,
        titleRes: Int,
        done: Boolean,
        target: NowTargets,
        subtitleRes: Int? = null,
        subtitleFmtRes: Int? = null,
        subtitleArg: Int = 0,
        subtitleTotal: Int = 0
    ) = NodeState(id, time, type, titleRes, done, target, subtitleRes, subtitleFmtRes, subtitleArg, subtitleTotal)

    // ────────────────────────────────────────────────────────────
    // 派生数据助手
    // ────────────────────────────────────────────────────────────

    private fun getCheckedOfToday(flowId: String): Int =
        CareFlowStore.getTodayCheckedCount(flowId)

    /**
     * The node is done when all of its flow's items are checked.
     */
    private fun isCareFlowDone(flowId: String): Boolean =
        CareFlowStore.getTodayCheckedCount(flowId) >= CareFlowStore.getFlowItemCount(flowId)

    /**
     * Counts the medicines scheduled for this period whose dose is still unchecked. The internal
     * key is translated through storePeriod, because MedicineStore records checks under its own
     * period names.
     */
    private fun pendingCountFor(period: String): Int =
        MedicineStore.getMedicineList()
            .filter { appliesTo(it, period) }
            .count { !MedicineStore.isPeriodChecked(it.id, storePeriod(period)) }

    /**
     * Unlike pendingCountFor, this treats a period with no scheduled medicine as done. An empty
     * schedule therefore shows the node completed rather than pending.
     */
    private fun isPeriodFullyChecked(period: String): Boolean {
        val applicable = MedicineStore.getMedicineList().filter { appliesTo(it, period) }
        if (applicable.isEmpty()) return true
        return applicable.all { MedicineStore.isPeriodChecked(it.id, storePeriod(period)) }
    }

    /**
     * Keys outside the four period constants match no medicine, so they give zero pending and an
     * empty, done period.
     */
    private fun appliesTo(item: MedicineStore.MedicineItem, period: String): Boolean =
        when (period) {
            PERIOD_MORNING -> item.periodMorning
            PERIOD_NOON -> item.periodNoon
            PERIOD_EVENING -> item.periodEvening
            PERIOD_NIGHT -> item.periodNight
            else -> false
        }

    private fun formatNow(): String {
        // A new formatter is made on each call, using the device's default locale and time zone,
        // with a 24-hour clock.
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        return fmt.format(Date())
    }

    private fun currentHour(): Int =
        Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    /**
     * Hours 22 through 4 fall to night. Night is not a medication period for refreshAction.
     */
    private fun periodFor(hour: Int): String = when (hour) {
        in 5..10 -> PERIOD_MORNING
        in 11..14 -> PERIOD_NOON
        in 15..21 -> PERIOD_EVENING
        else -> PERIOD_NIGHT
    }

    /**
     * These boundaries differ from periodFor. For example, hour 14 is the noon period but gets the
     * afternoon greeting, and hours 19 to 21 get the evening greeting within the evening period.
     */
    private fun greetingResFor(hour: Int): Int = when (hour) {
        in 5..10 -> R.string.now_greeting_dawn
        in 11..13 -> R.string.now_greeting_noon
        in 14..18 -> R.string.now_greeting_afternoon
        in 19..21 -> R.string.now_greeting_evening
        else -> R.string.now_greeting_night
    }

    // ────────────────────────────────────────────────────────────
    // 数据类
    // ────────────────────────────────────────────────────────────

    /** 主 CTA 状态机 */
    sealed class NowAction {
        object Loading : NowAction()
        object AllDone : NowAction()
        /**
         * The period holds the internal key, such as noon, not the MedicineStore period name.
         */
        data class MedAction(val period: String, val pendingCount: Int) : NowAction()
        data class TaskAction(val firstTaskTitle: String, val pendingCount: Int) : NowAction()
    }
}
