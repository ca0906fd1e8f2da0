/*
 * Drives a dashboard tab: a header with name, greeting and clock, status chips, one action card, a
 * mood trend, quick-entry buttons and a collapsible timeline of daily nodes. NowViewModel supplies
 * the clock, chips, action and node list as LiveData. The activity-scoped HomeTaskViewModel feeds
 * task progress into it. Timeline rows are rebuilt whole on every render; the single expanded
 * node, held in expandedNodeId, hosts an inline medicine, vitals or observation form that writes
 * to its store and then asks the view model to refresh. onResume reloads data and starts a
 * self-reposting clock tick that onPause stops.
 */
package com.dalnoren.hulitong.ui.main.now

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.main.MoodCapsuleBinder
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.main.home.AbnormalEventActivity
import com.dalnoren.hulitong.ui.main.home.AppointmentActivity
import com.dalnoren.hulitong.ui.main.home.CareFlowActivity
import com.dalnoren.hulitong.ui.main.home.HandoverActivity
import com.dalnoren.hulitong.ui.main.home.HomeTaskViewModel
import com.dalnoren.hulitong.ui.main.home.MedicationActivity
import com.dalnoren.hulitong.ui.main.rhythm.SparkView
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.ui.profile.ProfileViewActivity
import com.dalnoren.hulitong.ui.widget.TabPageBackground
import com.dalnoren.hulitong.ui.widget.TabPromoCard
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.MoodStampStore
import com.dalnoren.hulitong.util.ObservationStore
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.VitalsStore
import java.util.Calendar
import java.util.Locale

/**
 * "此刻" Dashboard Fragment
 *
 * - 顶部小卡（人名 / 问候 / 时钟）
 * - 状态 chips、陪伴快捷入口、情绪小趋势、行动牌、快捷录入
 * - 周期节点折叠时间轴（就地展开录入）
 */
class NowFragment : Fragment(), Refreshable {
    /**
     * Fragment-scoped, so it is recreated with this fragment; it owns the clock text, chips,
     * action card state and the node list that every render reads.
     */
    private val vm: NowViewModel by viewModels()
    /**
     * Shared with the host activity, so task checks made on other screens reach this tab through
     * the tasks observer below.
     */
    private val taskVm: HomeTaskViewModel by activityViewModels()

    /**
     * The inflated layout is passed through TabPageBackground.wrap; the rest of this class expects
     * the result to be a FrameLayout whose child at index 1 is that layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TabPageBackground.wrap(inflater.inflate(R.layout.fragment_now, container, false), R.drawable.bg_tab_now)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Child 1 of the wrapper is the inflated fragment_now layout, and every binder below looks
        // up its ids inside it. The cast is unchecked here, while refreshData uses a safe cast
        // with a fallback.
        val content = (view as android.widget.FrameLayout).getChildAt(1)
        val shell = content.findViewById<ViewGroup>(R.id.tab_shell_content)
        // Adds the promo card into the shell container before any binding happens.
        TabPromoCard.attach(
            shell,
            R.drawable.img_tab_promo_duty,
            R.string.tab_promo_duty_title,
            R.string.tab_promo_duty_subtitle
        )

        // Each binder only attaches observers and listeners. Their order does not affect the
        // result, because views are filled when the view model's LiveData emits.
        bindHeader(content)
        bindChips(content)
        bindCompanionShortcut(content)
        bindMoodSpark(content)
        // Once a mood capsule is handled, the seven-day trend is redrawn from the store so it
        // matches right away.
        MoodCapsuleBinder.bind(content) { refreshMoodSpark(content) }
        bindActionCard(content)
        bindQuickActions(content)
        // VitalsDialBottomSheet 存完发 "vitals_dial_saved"，此处 refresh()
        childFragmentManager.setFragmentResultListener(VitalsDialBottomSheet.RESULT_KEY, viewLifecycleOwner) { _, _ ->
            vm.refresh()
        }
        // 周期节点时间线：observe nodes 渲染并更新完成进度
        val nodesHost = content.findViewById<LinearLayout>(R.id.now_timeline_list)
        // Worked example: 8 nodes with 3 marked done fill the format with 3 and 8, and the same
        // emission also rebuilds every row.
        val progress = content.findViewById<TextView>(R.id.now_timeline_progress)
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed even
        // if the fragment instance survives.
        vm.nodes.observe(viewLifecycleOwner) { nodes ->
            renderTimeline(nodesHost, nodes)
            // nodes.count { it.done } is counted again on each emission rather than stored, so it
            // always matches the list that was just drawn.
            progress.text = getString(R.string.now_timeline_progress_fmt, nodes.count { it.done }, nodes.size)
        }
        // 监听任务变化 → 刷新任务进度与行动牌
        taskVm.tasks.observe(viewLifecycleOwner) { tasks ->
            vm.setTaskProgress(tasks.count { it.isChecked }, tasks.size)
            // The first unchecked task in list order gives the action card its title; it is null
            // when every task is checked.
            val firstPending = tasks.firstOrNull { !it.isChecked }
            val pending = tasks.count { !it.isChecked }
            // The same two values are rebuilt in refreshData from taskVm.tasks.value, so the card
            // stays right both on a task change and on resume.
            vm.refreshAction(firstPending?.let { getString(it.titleRes) }, pending)
        }
    }

    /**
     * Runs after onViewCreated on first display and again on every return to this tab or screen.
     */
    override fun onResume() {
        super.onResume()
        // Reloads before the clock tick starts, so the screen is current before the first timed
        // update.
        refreshData()
        // post, not postDelayed, so the clock updates at once; the runnable then reschedules
        // itself every CLOCK_INTERVAL_MS.
        handler.post(clockTick)
    }

    /** 重拉今日数据。 */
    override fun refreshData() {
        // Also updates the clock text right away, independent of the 30-second tick.
        vm.refreshClock()
        // tasks.value can be null before the shared view model has loaded; then the title is null
        // and the pending count falls back to 0.
        val firstPending = taskVm.tasks.value?.firstOrNull { !it.isChecked }
        val pending = taskVm.tasks.value?.count { !it.isChecked } ?: 0
        vm.refreshAction(
            firstPending?.let { getString(it.titleRes) }, pending
        )
        // The safe cast and fallback keep this from throwing if refreshData is reached through
        // Refreshable while the view is missing or not wrapped; a null view skips the view-bound
        // refreshes.
        val root = (view as? FrameLayout)?.getChildAt(1) ?: view
        if (root != null) {
            refreshElderName(root)
            refreshCompanionShortcut(root)
            refreshMoodSpark(root)
        }
        // Runs last so it expands against the node list that is current at this point.
        expandObservationIfPending()
    }

    // ─── Companion shortcut ─────────────────────────────────────

    private fun bindCompanionShortcut(root: View) {
        // The click only acts when the host is MainActivity; under any other activity nothing
        // happens.
        root.findViewById<View>(R.id.now_companion_shortcut).setOnClickListener {
            (activity as? MainActivity)?.navigateToCompanion()
        }
        // Fills the subtitle once at bind time; refreshData repeats this on each resume.
        refreshCompanionShortcut(root)
    }

    private fun refreshCompanionShortcut(root: View) {
        // Reads today's count straight from CompanionRecordStore on each call, not through the
        // view model.
        val count = CompanionRecordStore.countToday()
        root.findViewById<TextView>(R.id.now_companion_sub)?.text =
            getString(R.string.now_companion_card_sub_fmt, count)
    }

    /** 消费 MainActivity 挂的观察录入展开请求：展开夜间观察节点并滚动过去。 */
    private fun expandObservationIfPending() {
        // Returns without doing anything when hosted outside MainActivity.
        val act = activity as? com.dalnoren.hulitong.ui.main.MainActivity ?: return
        // The request is consumed, so it fires only once: after a true return, later resumes do
        // not expand the node again.
        if (!act.consumeObservationExpandRequest()) return
        val nodesHost = view?.findViewById<LinearLayout>(R.id.now_timeline_list) ?: return
        // Sets the node directly rather than through expandNode, so a repeated request never
        // toggles the node closed.
        expandedNodeId = NODE_ID_NIGHT_OBS
        renderTimeline(nodesHost, vm.nodes.value ?: emptyList())
        // scrollToNode returns quietly if node 8 is not in the current list, for example before
        // the nodes have loaded.
        scrollToNode(NODE_ID_NIGHT_OBS, nodesHost)
    }

    /**
     * Pairs with onResume: the clock runnable is removed so it does not keep posting while the
     * fragment is not in front.
     */
    override fun onPause() {
        super.onPause()
        // Removes both a pending post and the delayed repost, because they are the same Runnable
        // instance.
        handler.removeCallbacks(clockTick)
    }

    // ─── Header + clock ──────────────────────────────────────────

    private fun bindHeader(root: View) {
        // 时钟每 CLOCK_INTERVAL_MS 更新一次
        vm.nowText.observe(viewLifecycleOwner) { time ->
            root.findViewById<TextView>(R.id.now_time).text = time
        }
        // 问候语
        vm.greetingTextRes.observe(viewLifecycleOwner) { resId ->
            root.findViewById<TextView>(R.id.now_greeting).setText(resId)
        }
        // 点击进入档案页（openProfile 按点击时的档案状态选页）
        root.findViewById<TextView>(R.id.now_elder_name).setOnClickListener { openProfile() }
    }

    /** 未填档案时显示空态文案，否则显示老人名字；每次 refreshData 重选，填完档案回来即更新。 */
    private fun refreshElderName(root: View) {
        // Runs on each refreshData, so a profile filled in another activity is shown when this tab
        // resumes.
        val elderName = root.findViewById<TextView>(R.id.now_elder_name)
        if (ProfileStore.isProfileFilled()) elderName.text = vm.elderName()
        else elderName.setText(R.string.now_elder_unfilled)
    }

    /** 档案已填 → 只读档案页；未填 → 填档案页（从这里补）。 */
    private fun openProfile() {
        // The state is checked at click time, not bind time, so the target page follows the latest
        // profile state.
        val cls = if (ProfileStore.isProfileFilled()) ProfileViewActivity::class.java
                  else ProfileSetupActivity::class.java
        startActivity(Intent(requireContext(), cls))
    }

    // ─── Status chips row ────────────────────────────────────────

    private fun bindChips(root: View) {
        val medChip = root.findViewById<TextView>(R.id.now_chip_med)
        val taskChip = root.findViewById<TextView>(R.id.now_chip_task)
        val waterChip = root.findViewById<TextView>(R.id.now_chip_water)
        val abnormalChip = root.findViewById<TextView>(R.id.now_chip_abnormal)
        // Read once at bind time and reused to put back the normal color whenever the abnormal
        // count returns to zero.
        val abnormalTextColor = resources.getColor(R.color.primary_dark, null)

        // Worked example: medChecked 2 of medTotal 3, waterMl 600 and abnormalCount 1 fill the
        // four chips, and the count of 1 switches the abnormal chip to the badge background with
        // white text.
        vm.chips.observe(viewLifecycleOwner) { s ->
            medChip.text = getString(R.string.now_chip_med, s.medChecked, s.medTotal)
            taskChip.text = getString(R.string.now_chip_task, s.taskChecked, s.taskTotal)
            waterChip.text = getString(R.string.now_chip_water, s.waterMl)
            abnormalChip.text = getString(R.string.now_chip_abnormal, s.abnormalCount)
            // 有异常事件时强调底色；否则默认底色
            if (s.abnormalCount > 0) {
                abnormalChip.setBackgroundResource(R.drawable.bg_priority_badge)
                abnormalChip.setTextColor(resources.getColor(R.color.white, null))
            } else {
                abnormalChip.setBackgroundResource(R.drawable.bg_status_chip)
                abnormalChip.setTextColor(abnormalTextColor)
            }
        }
    }

    // ─── Action card ─────────────────────────────────────────────

    private fun bindActionCard(root: View) {
        // Only one of these three cards is visible at a time, chosen by the type of the emitted
        // action.
        val cardMed = root.findViewById<View>(R.id.now_action_card_med)
        val cardTask = root.findViewById<View>(R.id.now_action_card_task)
        val cardDone = root.findViewById<View>(R.id.now_action_card_done)

        val taskTitle = root.findViewById<TextView>(R.id.now_action_task_title)
        val taskSubtitle = root.findViewById<TextView>(R.id.now_action_task_subtitle)

        // Captured once here so the task button can redraw the timeline without looking it up
        // again.
        val timelineHost = root.findViewById<LinearLayout>(R.id.now_timeline_list)

        // Each branch sets its click listeners again on every emission, so the listeners always
        // capture the latest action values.
        vm.action.observe(viewLifecycleOwner) { a ->
            cardMed.visibility = if (a is NowViewModel.NowAction.MedAction) View.VISIBLE else View.GONE
            cardTask.visibility = if (a is NowViewModel.NowAction.TaskAction) View.VISIBLE else View.GONE
            cardDone.visibility = if (a is NowViewModel.NowAction.AllDone) View.VISIBLE else View.GONE
            when (a) {
                is NowViewModel.NowAction.MedAction -> {
                    // The subtitle is looked up at each emission, while the task card's views were
                    // captured above; both point at the same layout.
                    root.findViewById<TextView>(R.id.now_action_med_subtitle).text =
                        getString(R.string.now_action_med_subtitle_fmt, periodName(a.period), a.pendingCount)
                    root.findViewById<Button>(R.id.now_action_primary_med).setOnClickListener {
                        // 展开对应时段的药品节点并滚动过去，就地勾选
                        expandMedNode(periodNodeId(a.period))
                    }
                    root.findViewById<Button>(R.id.now_action_secondary_med).setOnClickListener {
                        // Only shows a toast; nothing is stored or scheduled here.
                        Toast.makeText(requireContext(),
                            R.string.now_action_remind_toast,
                            Toast.LENGTH_SHORT).show()
                    }
                }
                is NowViewModel.NowAction.TaskAction -> {
                    taskTitle.text = getString(R.string.now_action_task_title_fmt, a.firstTaskTitle)
                    taskSubtitle.text = getString(R.string.now_action_task_subtitle_fmt,
                        a.pendingCount)
                    root.findViewById<Button>(R.id.now_action_primary_task).setOnClickListener {
                        // 展开对应早/晚护理节点并滚动过去
                        val nodeId = if (isMorningOrAfternoon()) NODE_ID_MORNING_CARE else NODE_ID_NIGHT_CARE
                        expandedNodeId = nodeId
                        renderTimeline(timelineHost, vm.nodes.value ?: emptyList())
                        scrollToNode(nodeId, timelineHost)
                    }
                }
                is NowViewModel.NowAction.AllDone -> {
                    // 空态：无文案更改
                }
                // 加载中：卡片保持原样
                NowViewModel.NowAction.Loading -> {}
            }
        }
    }

    /**
     * Compares only the hour of day on the device clock: hours 0 through 19 return true and hours
     * 20 through 23 return false.
     */
    private fun isMorningOrAfternoon(): Boolean =
        Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 20

    // ─── Mood spark ──────────────────────────────────────────────

    private fun bindMoodSpark(root: View) {
        // Tapping the trend card only moves focus to the capsule row and records nothing.
        root.findViewById<View>(R.id.now_mood_spark_card).setOnClickListener {
            root.findViewById<View>(R.id.now_mood_capsules)?.requestFocus()
        }
        refreshMoodSpark(root)
    }

    /** 用 [MoodStampStore.scoresLastDays] 近 7 天的情绪分渲染小趋势。 */
    private fun refreshMoodSpark(root: View) {
        // Returns quietly if the layout has no spark view.
        val spark = root.findViewById<SparkView>(R.id.now_mood_spark) ?: return
        // Reads the last 7 days of scores on every call, so each refresh shows data from the store
        // at that moment.
        val scores = MoodStampStore.scoresLastDays(7)
        spark.visibility = View.VISIBLE
        // Draws one unlabeled series in a fixed warm color, replacing whatever was drawn before.
        spark.setSeries(listOf(SparkView.Series(scores, "", 0xFFE8A87C.toInt())))
    }

    // ─── Quick actions ──────────────────────────────────────────

    private fun bindQuickActions(root: View) {
        // Blood pressure, glucose and water open the same bottom sheet in different modes; its
        // saved result reaches the listener set in onViewCreated.
        root.findViewById<View>(R.id.now_quick_bp).setOnClickListener {
            VitalsDialBottomSheet.show(childFragmentManager, VitalsDialBottomSheet.MODE_BP)
        }
        root.findViewById<View>(R.id.now_quick_glucose).setOnClickListener {
            VitalsDialBottomSheet.show(childFragmentManager, VitalsDialBottomSheet.MODE_GLU)
        }
        root.findViewById<View>(R.id.now_quick_water).setOnClickListener {
            VitalsDialBottomSheet.show(childFragmentManager, VitalsDialBottomSheet.MODE_WATER)
        }
        // Abnormal events and handover open their own activities; on return onResume reloads this
        // tab.
        root.findViewById<View>(R.id.now_quick_abnormal).setOnClickListener {
            startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
        }
        root.findViewById<View>(R.id.now_quick_handover).setOnClickListener {
            startActivity(Intent(requireContext(), HandoverActivity::class.java))
        }
    }

    // ─── 时间轴周期节点 ──────────────────────────────────────────

    /**
     * 渲染周期节点折叠时间轴。每调用一次整体重绘。
     */
    private fun renderTimeline(list: LinearLayout, nodes: List<NodeState>) {
        // Each call clears the list and rebuilds every row, so any state kept in the old row
        // views, such as text typed into an inline form, is lost.
        val inflater = LayoutInflater.from(requireContext())
        list.removeAllViews()
        for (i in nodes.indices) {
            val node = nodes[i]
            val row = inflater.inflate(R.layout.item_now_node, list, false)
            row.findViewById<TextView>(R.id.node_time).text = node.time
            row.findViewById<TextView>(R.id.node_title).setText(node.titleRes)
            row.findViewById<TextView>(R.id.node_subtitle).text = subtitleOf(node)

            // Priority order: done beats due, so a finished node stays marked done even after its
            // time has passed.
            row.findViewById<View>(R.id.node_dot).setBackgroundResource(
                when {
                    node.done -> R.drawable.bg_node_dot_done
                    // Worked example: node time "08:30" at 09:00 is due and gets the active dot;
                    // at 08:00 it gets the empty dot.
                    isNodeDue(node.time) -> R.drawable.bg_node_dot_active
                    else -> R.drawable.bg_node_dot_empty
                }
            )

            val expand = row.findViewById<FrameLayout>(R.id.node_expand_container)
            // At most one row expands, because every row is compared with the single
            // expandedNodeId.
            if (expandedNodeId == node.id) {
                expand.visibility = View.VISIBLE
                buildInlineContent(expand, node)
            } else {
                expand.visibility = View.GONE
                // Collapsed rows drop their inline content, so a form exists only inside the one
                // expanded node.
                expand.removeAllViews()
            }

            // Each listener captures this row's node and expand container, so clicks act on the
            // node as it was at this render.
            row.setOnClickListener { onNodeClick(node, expand, list) }

            // 插入节点之间的细分割线（最后一个节点后不加）
            if (i < nodes.lastIndex) {
                list.addView(row)
                list.addView(timelineDivider())
            } else {
                list.addView(row)
            }
        }
    }

    private fun timelineDivider(): View {
        return android.view.View(requireContext()).apply {
            // The divider is 1dp tall, full width, and starts 56dp in from the left.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(1f).toInt()
            ).apply {
                // 从圆点右侧开始，穿过文本区
                leftMargin = dp(56f).toInt()
            }
            setBackgroundColor(resources.getColor(R.color.divider, null))
        }
    }

    /**
     * The fixed subtitle wins over the formatted one; a node with neither shows an empty subtitle.
     */
    private fun subtitleOf(node: NodeState): String = when {
        node.subtitleRes != null -> getString(node.subtitleRes)
        // The formatted subtitle receives subtitleArg and subtitleTotal as its two arguments, for
        // example 2 and 3.
        node.subtitleFmtRes != null -> getString(node.subtitleFmtRes, node.subtitleArg, node.subtitleTotal)
        else -> ""
    }

    /**
     * Worked example: "08:30" gives 8 × 60 + 30 = 510; at 09:05 the current minute count is 545,
     * which is at least 510, so the node is due.
     */
    private fun isNodeDue(time: String): Boolean {
        val parts = time.split(":")
        // Any hour or minute part that is missing or not a number makes the node count as not due,
        // so it gets the empty dot.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return false
        val m = parts.getOrNull(1)?.toIntOrNull() ?: return false
        val nodeMins = h * 60 + m
        val now = Calendar.getInstance()
        val nowMins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Only the time of day is compared, so from midnight until a node's time it shows as not
        // yet due again.
        return nowMins >= nodeMins
    }

    private fun onNodeClick(node: NodeState, expand: FrameLayout, list: LinearLayout) {
        when (node.target) {
            // The care nodes never expand inline; they open the care flow with flow_id "morning"
            // or "night".
            NowTargets.CARE_MORNING, NowTargets.CARE_NIGHT -> {
                val flowId = if (node.target == NowTargets.CARE_MORNING) "morning" else "night"
                startActivity(Intent(requireContext(), CareFlowActivity::class.java)
                    .putExtra("flow_id", flowId))
            }
            // Medicine, vitals and observation nodes all go through expandNode, so a second tap on
            // an open node closes it.
            NowTargets.MED_MORNING,
            NowTargets.MED_NOON,
            NowTargets.MED_EVENING -> {
                expandNode(node.id, list)
            }
            NowTargets.VITALS_INLINE, NowTargets.OBS_INLINE -> {
                expandNode(node.id, list)
            }
            // The appointment node opens its own activity and never expands.
            NowTargets.APPOINTMENT -> {
                startActivity(Intent(requireContext(), AppointmentActivity::class.java))
            }
        }
    }

    private fun expandNode(nodeId: Int, timeline: LinearLayout? = null) {
        // Uses the passed list when there is one; otherwise it looks the list up in the current
        // view and returns if the view is gone.
        val list = timeline ?: view?.findViewById<LinearLayout>(R.id.now_timeline_list) ?: return
        // 验证节点存在（防外部传入过时 nodeId）
        val targetIndex = nodeIdToIndex(nodeId)
        // An id that is not in the current node list changes nothing, so a stale id does not leave
        // a hidden node marked as expanded.
        if (targetIndex < 0) return
        // Toggle: 点击已展开的节点收起
        expandedNodeId = if (expandedNodeId == nodeId) null else nodeId
        val nodes = vm.nodes.value ?: emptyList()
        // Redraws every row so the old expansion is removed and the new inline form is built.
        renderTimeline(list, nodes)
        // 展开后滚动到目标节点（收起时不滚）
        if (expandedNodeId != null) scrollToNode(nodeId, list)
    }

    /** 展开指定节点并滚动到可视区域 */
    private fun expandMedNode(nodeId: Int) {
        // Unlike expandNode this neither checks the id nor toggles; an unknown id only redraws the
        // timeline, because scrollToNode then returns early.
        val list = view?.findViewById<LinearLayout>(R.id.now_timeline_list) ?: return
        expandedNodeId = nodeId
        val nodes = vm.nodes.value ?: emptyList()
        renderTimeline(list, nodes)
        scrollToNode(nodeId, list)
    }

    /** 滚动到指定节点位置，并配以触觉反馈突出被跳转的目标 */
    private fun scrollToNode(nodeId: Int, list: LinearLayout) {
        // Reads the index again from vm.nodes, so it matches the list renderTimeline just drew
        // from that same value.
        val idx = nodeIdToIndex(nodeId)
        if (idx < 0) return
        // 节点之间有分割线子 view，节点 row 索引 = 节点索引 * 2
        val childIdx = idx * 2
        // Returns if the list has fewer children than expected, for example when it was drawn from
        // an empty node list.
        val targetView = list.getChildAt(childIdx) ?: return
        // Passing true asks the scrolling parent to jump at once instead of animating; the
        // rectangle is the row's own bounds.
        targetView.requestRectangleOnScreen(
            Rect(0, 0, targetView.width, targetView.height),
            true
        )
        targetView.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /**
     * Returns -1 when the id is missing or the node list has not loaded yet; both callers check
     * for this.
     */
    private fun nodeIdToIndex(nodeId: Int): Int =
        (vm.nodes.value ?: emptyList()).indexOfFirst { it.id == nodeId }

    /** 按目标渲染展开内容 */
    private fun buildInlineContent(container: FrameLayout, node: NodeState) {
        // Cleared first, so calling this again on the same container never stacks a second form on
        // top.
        container.removeAllViews()
        when (node.target) {
            // The timeline target maps to the period strings "morning", "noon" and "evening",
            // which buildMedForm, appliesTo and periodName all share.
            NowTargets.MED_MORNING -> buildMedForm(container, "morning")
            NowTargets.MED_NOON -> buildMedForm(container, "noon")
            NowTargets.MED_EVENING -> buildMedForm(container, "evening")
            NowTargets.VITALS_INLINE -> buildVitalsForm(container)
            NowTargets.OBS_INLINE -> buildObsForm(container)
            else -> {}
        }
    }

    /** 内联药物列表：列出当期所有药，逐颗勾选；未添加药物时引导跳去药物页 */
    private fun buildMedForm(container: FrameLayout, period: String) {
        val wrapper = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f).toInt(), dp(12f).toInt(), dp(12f).toInt(), dp(12f).toInt())
        }
        val title = TextView(requireContext()).apply {
            text = getString(R.string.now_node_med_expand_title_fmt, periodName(period))
            textSize = 13f
            setTextColor(resources.getColor(R.color.text_secondary, null))
            setPadding(0, 0, 0, dp(6f).toInt())
        }
        wrapper.addView(title)
        // Only medicines flagged for this period are listed; reading the store again on each build
        // picks up medicines added elsewhere.
        val medList = MedicineStore.getMedicineList().filter { it.appliesTo(period) }
        // With no medicine for the period, a hint and a link to the medication page replace the
        // list.
        if (medList.isEmpty()) {
            wrapper.addView(TextView(requireContext()).apply {
                setText(R.string.now_node_med_expand_empty)
                textSize = 13f
                setTextColor(resources.getColor(R.color.text_gray, null))
            })
            wrapper.addView(TextView(requireContext()).apply {
                setText(R.string.med_add_title)
                textSize = 13f
                setTextColor(resources.getColor(R.color.primary, null))
                setPadding(0, dp(10f).toInt(), 0, 0)
                setOnClickListener { startActivity(Intent(requireContext(), MedicationActivity::class.java)) }
            })
        } else {
            medList.forEach { med ->
                wrapper.addView(buildMedRow(med, period))
            }
        }
        container.addView(wrapper)
    }

    private fun buildMedRow(med: MedicineStore.MedicineItem, period: String): View {
        // Inflated without a parent; the caller adds it to the vertical wrapper, which applies its
        // own layout params.
        val row = layoutInflater.inflate(R.layout.item_now_med_row, null, false)
        // The check state is read once when the row is built, and storePeriod converts this period
        // string into the store's period form.
        val isChecked = MedicineStore.isPeriodChecked(med.id, NowViewModel.storePeriod(period))
        row.findViewById<TextView>(R.id.med_name).text = med.name
        val dosageView = row.findViewById<TextView>(R.id.med_dosage)
        // A blank dosage shows a dash instead of an empty field.
        dosageView.text = med.dosage.ifBlank { "—" }
        // Checked medicines use the done dot; unchecked ones use the active dot, never the empty
        // dot.
        row.findViewById<View>(R.id.med_check_dot).setBackgroundResource(
            if (isChecked) R.drawable.bg_node_dot_done
            else R.drawable.bg_node_dot_active
        )
        val status = row.findViewById<TextView>(R.id.med_status)
        status.text = getString(if (isChecked) R.string.now_med_status_done else R.string.now_med_status_pending)
        status.setTextColor(status.resources.getColor(
            if (isChecked) R.color.success else R.color.text_secondary, null
        ))
        row.setOnClickListener {
            // Flips the stored check-in. The row is not redrawn here: its new state appears through
            // refreshData, which also redoes the action card.
            MedicineStore.toggleCheckin(med.id, NowViewModel.storePeriod(period))
            refreshData()
        }
        return row
    }

    /** 该药是否在指定时段服用 */
    private fun MedicineStore.MedicineItem.appliesTo(period: String): Boolean = when (period) {
        "morning" -> periodMorning
        "noon" -> periodNoon
        "evening" -> periodEvening
        else -> false
    }

    /** 简易标签选择器：一行胶囊，点哪个哪个高亮（单选） */
    private inner class ChipSelector(row: LinearLayout, private val optionResIds: List<Int>) {
        /**
         * Starts at 0, so the first option is selected until the user taps a chip or selectValue
         * finds a match.
         */
        private var index = 0
        private val chips = ArrayList<TextView>()
        init {
            // Builds one chip per option id, adds it to the given row, and gives each chip a
            // listener that selects its own index.
            optionResIds.forEachIndexed { i, res ->
                val chip = TextView(requireContext()).apply {
                    text = getString(res)
                    textSize = 12f
                    gravity = android.view.Gravity.CENTER
                    setSingleLine(true)
                    val ph = dp(8f).toInt(); val pv = dp(7f).toInt()
                    setPadding(ph, pv, ph, pv)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { if (i > 0) leftMargin = dp(6f).toInt() }
                    setOnClickListener { select(i) }
                }
                chips.add(chip); row.addView(chip)
            }
            // Also paints the initial selected and unselected styles, since chips start with no
            // background.
            select(0)
        }
        fun select(i: Int) {
            // coerceIn keeps the index inside the chip list, so an out-of-range call selects the
            // first or last chip; the range needs a non-empty option list, and every caller passes
            // four or five options.
            index = i.coerceIn(0, chips.lastIndex)
            chips.forEachIndexed { k, c ->
                val on = k == index
                c.setBackgroundResource(if (on) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_unselected)
                c.setTextColor(resources.getColor(if (on) R.color.white else R.color.text_primary, null))
            }
        }
        fun selectValue(text: String) {
            // Matches by the displayed text from getString, because that is what selectedText
            // saves; a saved value that matches no option leaves the current selection unchanged.
            val i = optionResIds.indexOfFirst { getString(it) == text }
            if (i >= 0) select(i)
        }
        /**
         * Returns the displayed text of the option, not its resource id, and that text is what
         * gets stored in the observation.
         */
        fun selectedText(): String = getString(optionResIds[index])
    }

    /** 内联血压/血糖双行录入；存后刷新卡片并收起 */
    private fun buildVitalsForm(container: FrameLayout) {
        // Named view, so it hides the Fragment's view property inside this method.
        val view = layoutInflater.inflate(R.layout.item_now_vitals_form, container, false)
        val sysEt = view.findViewById<EditText>(R.id.vitals_systolic)
        val diaEt = view.findViewById<EditText>(R.id.vitals_diastolic)
        val gluEt = view.findViewById<EditText>(R.id.vitals_glucose)
        // 进入即回显最近一条记录
        val lastBp = VitalsStore.getVitalsByType("bp").firstOrNull()
        sysEt.setText(lastBp?.systolic?.toString() ?: "")
        diaEt.setText(lastBp?.diastolic?.toString() ?: "")
        VitalsStore.getVitalsByType("glucose").firstOrNull()?.glucose?.let {
            // Pre-fills with one decimal place and a dot, which the save's float parse reads in any
            // locale. No glucose history leaves the field empty.
            gluEt.setText(String.format(Locale.ROOT, "%.1f", it))
        }
        view.findViewById<Button>(R.id.vitals_save_bp).setOnClickListener {
            // A blank entry or one that is not a number parses to null and is rejected along with
            // out-of-range values.
            val sys = sysEt.text.toString().trim().toIntOrNull()
            val dia = diaEt.text.toString().trim().toIntOrNull()
            // Both readings must pass: 120 over 80 is saved, while 120 over 20 fails because 20 is
            // below DIASTOLIC_RANGE, so nothing is stored and the invalid toast shows.
            if (sys != null && sys in SYSTOLIC_RANGE && dia != null && dia in DIASTOLIC_RANGE) {
                VitalsStore.addVital(VitalsStore.VitalItem(
                    type = "bp", systolic = sys, diastolic = dia
                ))
                Toast.makeText(requireContext(), R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
                // Cleared before vm.refresh so that the next timeline render draws every node
                // collapsed, which closes this form.
                expandedNodeId = null
                vm.refresh()
            } else {
                Toast.makeText(requireContext(), R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            }
        }
        view.findViewById<Button>(R.id.vitals_save_glucose).setOnClickListener {
            // The float parse expects a dot as the decimal mark, which matches the prefill format
            // above.
            val glu = gluEt.text.toString().trim().toFloatOrNull()
            // GLUCOSE_RANGE is a closed float range, so 0 and 40 are both accepted; for example
            // 6.5 passes and 45 is rejected.
            if (glu != null && glu in GLUCOSE_RANGE) {
                VitalsStore.addVital(VitalsStore.VitalItem(
                    type = "glucose", glucose = glu
                ))
                Toast.makeText(requireContext(), R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
                expandedNodeId = null
                vm.refresh()
            } else {
                Toast.makeText(requireContext(), R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
            }
        }
        container.addView(view)
    }

    /** 内联观察录入：情绪 / 食欲 / 活动三组单选 + 备注；存后刷新卡片并收起 */
    private fun buildObsForm(container: FrameLayout) {
        // Named view, so it hides the Fragment's view property here as well.
        val view = layoutInflater.inflate(R.layout.item_now_obs_form, container, false)
        // The mood row has five options and the appetite and activity rows have four each; each
        // selector starts on its first option.
        val moodSelector = ChipSelector(view.findViewById<LinearLayout>(R.id.obs_mood_row), listOf(
            R.string.obs_mood_calm, R.string.obs_mood_happy, R.string.obs_mood_tired,
            R.string.obs_mood_anxious, R.string.obs_mood_low))
        val appetiteSelector = ChipSelector(view.findViewById<LinearLayout>(R.id.obs_appetite_row), listOf(
            R.string.obs_appetite_normal, R.string.obs_appetite_less,
            R.string.obs_appetite_good, R.string.obs_appetite_refuse))
        val activitySelector = ChipSelector(view.findViewById<LinearLayout>(R.id.obs_activity_row), listOf(
            R.string.obs_activity_self, R.string.obs_activity_assist,
            R.string.obs_activity_sedentary, R.string.obs_activity_bed))
        val noteEt = view.findViewById<EditText>(R.id.obs_note)

        // 进入即回显今日已记录的观察
        ObservationStore.todayObservation()?.let {
            moodSelector.selectValue(it.mood)
            appetiteSelector.selectValue(it.appetite)
            activitySelector.selectValue(it.activity)
            noteEt.setText(it.note)
        }

        // Each press adds a new Observation with the selected texts and the trimmed note; nothing
        // here replaces an earlier one.
        view.findViewById<Button>(R.id.obs_save).setOnClickListener {
            ObservationStore.add(ObservationStore.Observation(
                mood = moodSelector.selectedText(),
                appetite = appetiteSelector.selectedText(),
                activity = activitySelector.selectedText(),
                note = noteEt.text.toString().trim()
            ))
            Toast.makeText(requireContext(), R.string.now_node_obs_saved, Toast.LENGTH_SHORT).show()
            // Closes the form the same way the vitals save does: the id is cleared first, then the
            // view model is refreshed.
            expandedNodeId = null
            vm.refresh()
        }
        container.addView(view)
    }

    /**
     * "night" has its own label here, while any unknown period falls back to the morning label.
     */
    private fun periodName(period: String): String = when (period) {
        "morning" -> getString(R.string.now_action_med_period_morning)
        "noon" -> getString(R.string.now_action_med_period_noon)
        "evening" -> getString(R.string.now_action_med_period_evening)
        "night" -> getString(R.string.now_action_med_period_night)
        else -> getString(R.string.now_action_med_period_morning)
    }

    /**
     * Only the three medicine periods have nodes; any other value, "night" included, maps to the
     * morning medicine node 2.
     */
    private fun periodNodeId(period: String): Int = when (period) {
        "morning" -> NODE_ID_MORNING_MED
        "noon"    -> NODE_ID_NOON_MED
        "evening" -> NODE_ID_EVENING_MED
        else      -> NODE_ID_MORNING_MED
    }

    /**
     * Converts dp to pixels; for example 56dp at density 2.75 gives 154px, which callers truncate
     * with toInt.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    companion object {
        /**
         * 30 seconds between clock updates, so the shown time can lag the real minute by up to
         * half a minute.
         */
        private const val CLOCK_INTERVAL_MS = 30_000L
        private const val QUICK_WATER_ML = 200
        // 血压/血糖录入的合理范围
        val SYSTOLIC_RANGE = 40..260
        /**
         * Both bounds are inclusive: systolic from 40 to 260 and diastolic from 30 to 180.
         */
        val DIASTOLIC_RANGE = 30..180
        /**
         * Private, unlike the two blood pressure ranges, so only this class checks glucose against
         * it.
         */
        private val GLUCOSE_RANGE = 0f..40f

        // 周期节点 ID
        const val NODE_ID_MORNING_CARE = 1
        /**
         * These ids must match the NodeState.id values that NowViewModel puts in its node list;
         * expandNode, scrollToNode and the action card buttons all look nodes up by them.
         */
        const val NODE_ID_MORNING_MED  = 2
        const val NODE_ID_NOON_MED     = 4
        const val NODE_ID_EVENING_MED  = 6
        const val NODE_ID_NIGHT_CARE   = 7
        const val NODE_ID_NIGHT_OBS    = 8
    }

    /**
     * 当前展开的节点 id（同一时刻只展一个，降噪）；null=全部收起。
     */
    private var expandedNodeId: Int? = null

    /**
     * Bound to the main looper, so clockTick runs on the UI thread and can update LiveData-backed
     * views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The same Runnable instance is used both for posting and for removeCallbacks, which is what
     * lets onPause stop the loop.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            vm.refreshClock()
            // Reschedules itself, so the loop runs until onPause removes it.
            handler.postDelayed(this, CLOCK_INTERVAL_MS)
        }
    }
}
