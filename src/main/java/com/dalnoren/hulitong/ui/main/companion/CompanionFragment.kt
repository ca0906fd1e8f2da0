/*
 * Runs the companion tab: a task list that opens a task brief, a daily progress ring toward three
 * sessions, a record footprint with list and week views, and a suggestion line. The task cards are
 * built once when the view is created, while refreshData() rebuilds the ring, header, footprint
 * and suggestion from CompanionRecordStore and MoodStampStore on creation, on every resume, on
 * each mode chip tap and whenever a caller of the Refreshable interface asks. The list or week
 * choice lives only in footprintWeekMode and is not saved in the instance state, so a recreated
 * fragment starts in list mode.
 */
package com.dalnoren.hulitong.ui.main.companion

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.widget.RingProgressView
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.CompanionTaskCatalog
import com.dalnoren.hulitong.util.MoodStampStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CompanionFragment : Fragment(), Refreshable {

    /**
     * False shows the latest records as a list; true adds the seven-day count row and limits
     * records to those days.
     */
    private var footprintWeekMode = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = TabFragmentShell.inflateWrapped(
        inflater,
        container,
        R.layout.fragment_companion,
        R.drawable.bg_tab_stream
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_companion,
            R.string.tab_promo_companion_title,
            R.string.tab_promo_companion_subtitle
        )
        bindTasks(view)
        view.findViewById<TextView>(R.id.companion_footprint_mode_list).setOnClickListener {
            footprintWeekMode = false
            refreshData()
        }
        view.findViewById<TextView>(R.id.companion_footprint_mode_week).setOnClickListener {
            footprintWeekMode = true
            refreshData()
        }
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        // Returns early when there is no view, since refreshData() can be called through
        // Refreshable outside the view lifecycle.
        val view = view ?: return
        val todayCount = CompanionRecordStore.countToday()
        val ring = view.findViewById<RingProgressView>(R.id.companion_progress_ring)
        // Fixed daily goal of three sessions: two sessions give about 66.7, and four give 133.3,
        // which is capped at 100.
        ring.setProgress((todayCount * 100f / 3).coerceAtMost(100f))
        view.findViewById<TextView>(R.id.companion_header_title).text =
            getString(R.string.companion_header_title_fmt, todayCount, 3)
        view.findViewById<TextView>(R.id.companion_header_sub).text =
            if (todayCount >= 3) {
                getString(R.string.companion_header_goal_done)
            } else {
                getString(R.string.companion_header_goal_remain_fmt, 3 - todayCount)
            }
        bindFootprint(view)
        bindSuggest(view)
    }

    private fun bindTasks(root: View) {
        val container = root.findViewById<LinearLayout>(R.id.companion_task_list)
        // Cleared first so building again never duplicates cards.
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val density = resources.displayMetrics.density
        CompanionTaskCatalog.getAll().forEach { task ->
            val card = inflater.inflate(R.layout.item_companion_task, container, false) as MaterialCardView
            card.findViewById<ImageView>(R.id.companion_task_icon).setImageResource(task.iconRes)
            card.findViewById<TextView>(R.id.companion_task_title).text = task.title
            card.findViewById<TextView>(R.id.companion_task_meta).text =
                getString(R.string.companion_task_meta_fmt, task.suggestMin, task.moodHint)
            card.findViewById<TextView>(R.id.companion_task_tips).text =
                CompanionTaskCatalog.tipsSummary(task)
            // The card and its start button share this action, which passes only the task id to
            // the brief screen.
            val open = {
                startActivity(
                    Intent(requireContext(), CompanionTaskBriefActivity::class.java)
                        .putExtra(CompanionFlowExtras.EXTRA_TASK_ID, task.id)
                )
            }
            card.findViewById<TextView>(R.id.companion_task_start).setOnClickListener { open() }
            card.setOnClickListener { open() }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (10 * density).toInt() }
            container.addView(card, lp)
        }
    }

    private fun bindFootprint(root: View) {
        val listBtn = root.findViewById<TextView>(R.id.companion_footprint_mode_list)
        val weekBtn = root.findViewById<TextView>(R.id.companion_footprint_mode_week)
        // The two chips use opposite styles, so exactly one looks selected.
        listBtn.setBackgroundResource(
            if (footprintWeekMode) R.drawable.bg_chip_filter_unselected else R.drawable.bg_chip_filter_selected
        )
        weekBtn.setBackgroundResource(
            if (footprintWeekMode) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_unselected
        )
        listBtn.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (footprintWeekMode) R.color.text_dark else R.color.white
            )
        )
        weekBtn.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (footprintWeekMode) R.color.white else R.color.text_dark
            )
        )

        val heat = root.findViewById<LinearLayout>(R.id.companion_footprint_heat)
        // Cleared on every refresh and hidden in list mode, so the count row only exists in week
        // mode.
        heat.removeAllViews()
        heat.visibility = if (footprintWeekMode) View.VISIBLE else View.GONE
        if (footprintWeekMode) {
            // One equal-width cell per day key, in the order pastDaysKeys returns them; a record
            // counts only when its date string equals the key exactly.
            val days = CareFlowStore.pastDaysKeys(7)
            val all = CompanionRecordStore.getAll()
            days.forEach { date ->
                val count = all.count { it.date == date }
                val cell = TextView(requireContext())
                cell.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                cell.gravity = Gravity.CENTER
                // Days without records show a dot on the plain chip background instead of a zero.
                cell.text = if (count > 0) count.toString() else "·"
                cell.textSize = 12f
                cell.setBackgroundResource(
                    if (count > 0) R.drawable.bg_chip_filter_selected else R.drawable.bg_status_chip
                )
                cell.setTextColor(
                    ContextCompat.getColor(
                        cell.context,
                        if (count > 0) R.color.white else R.color.text_gray
                    )
                )
                heat.addView(cell)
            }
        }

        val list = root.findViewById<LinearLayout>(R.id.companion_footprint_list)
        list.removeAllViews()
        // Uses a fixed Chinese locale and prints month and day without zero padding or a year.
        val fmt = SimpleDateFormat("M/d HH:mm", Locale.CHINA)
        // Week mode shows every record in the last seven day keys; list mode shows the first eight
        // records in the order getAll() returns them.
        val visible = if (footprintWeekMode) {
            val weekDates = CareFlowStore.pastDaysKeys(7).toSet()
            CompanionRecordStore.getAll().filter { it.date in weekDates }
        } else {
            CompanionRecordStore.getAll().take(8)
        }
        // The week summary line appears only when there is at least one record to count.
        if (footprintWeekMode && visible.isNotEmpty()) {
            val summary = TextView(requireContext())
            summary.text = getString(R.string.companion_footprint_week_fmt, visible.size)
            summary.textSize = 13f
            summary.setTextColor(ContextCompat.getColor(summary.context, R.color.text_secondary))
            list.addView(summary)
        }
        if (visible.isEmpty()) {
            val empty = TextView(requireContext())
            empty.text = getString(R.string.companion_footprint_empty)
            empty.textSize = 13f
            empty.setTextColor(ContextCompat.getColor(empty.context, R.color.text_gray))
            list.addView(empty)
            // Returns after the placeholder so no record rows are added.
            return
        }
        visible.forEach { r ->
            val row = TextView(requireContext())
            row.text = getString(
                R.string.companion_footprint_item_fmt,
                fmt.format(Date(r.endedAt)),
                r.durationMin,
                r.moodBefore,
                r.moodAfter
            )
            row.textSize = 13f
            row.setPadding(0, (6 * row.resources.displayMetrics.density).toInt(), 0, 0)
            row.setTextColor(ContextCompat.getColor(row.context, R.color.text_primary))
            list.addView(row)
        }
    }

    private fun bindSuggest(root: View) {
        val text = when {
            // The positive suggestion needs both at least two sessions this week and a mood stamp
            // for today; missing either gives the other text.
            CompanionRecordStore.countThisWeek() >= 2 && MoodStampStore.today() != null ->
                getString(R.string.companion_suggest_ok)
            else -> getString(R.string.companion_suggest_low)
        }
        root.findViewById<TextView>(R.id.companion_suggest).text = text
    }
}
