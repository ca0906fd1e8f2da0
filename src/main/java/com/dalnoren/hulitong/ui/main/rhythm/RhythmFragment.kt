/*
 * Builds a weekly rhythm tab with four cards: a check-in heat grid, a medication matrix by period,
 * a vitals sparkline and a water chart, all drawn from the list of DaySnapshot values that
 * RhythmViewModel publishes in `week`. Clicks either call into the view model (week shift, vital
 * type) or write to a store and then call vm.refresh(); the views are redrawn only from the
 * LiveData observers registered in onViewCreated. Each render rebuilds its rows of TextView cells
 * from scratch, so repeated emissions never stack views. The family leaderboard is read straight
 * from CompanionRecordStore and drawn only from refreshData, which onResume calls.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.main.home.MedicationActivity
import com.dalnoren.hulitong.ui.main.home.VitalsRecordActivity
import com.dalnoren.hulitong.ui.widget.RingProgressView
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.WaterIntakeStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implements Refreshable so a host can ask the tab to reload through refreshData as well as
 * through onResume.
 */
class RhythmFragment : Fragment(), Refreshable {

    /**
     * Scoped to this fragment through viewModels(), so week offset and selected vital type outlive
     * view recreation but are not shared with other tabs.
     */
    private val vm: RhythmViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return TabFragmentShell.inflateWrapped(
            inflater, container, R.layout.fragment_rhythm, R.drawable.bg_tab_rhythm,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view, R.drawable.img_tab_promo_med,
            R.string.tab_promo_med_title, R.string.tab_promo_med_subtitle,
        )

        // Prev and next move the week offset by one in either direction; the observer on
        // weekOffset below hides or shows the this-week link after each shift.
        view.findViewById<TextView>(R.id.rhythm_week_prev).setOnClickListener { vm.shiftWeek(-1) }
        view.findViewById<TextView>(R.id.rhythm_week_next).setOnClickListener { vm.shiftWeek(1) }
        view.findViewById<TextView>(R.id.rhythm_week_this).setOnClickListener { vm.resetToThisWeek() }

        // The chips pass the literal strings "bp" and "glucose"; renderVitals tests only for "bp",
        // so any other value is drawn as glucose.
        view.findViewById<TextView>(R.id.rhythm_vitals_chip_bp).setOnClickListener {
            vm.setVitalType("bp")
        }
        view.findViewById<TextView>(R.id.rhythm_vitals_chip_glucose).setOnClickListener {
            vm.setVitalType("glucose")
        }
        view.findViewById<Button>(R.id.rhythm_vitals_view_all).setOnClickListener {
            startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
        }

        // Add/manage medication → opens MedicationActivity
        view.findViewById<Button>(R.id.rhythm_matrix_add).setOnClickListener {
            startActivity(Intent(requireContext(), MedicationActivity::class.java))
        }

        // Companion-care quick entry
        view.findViewById<Button>(R.id.rhythm_heat_record).setOnClickListener {
            // The sheet is shown on childFragmentManager so that the fragment result listener
            // registered on that same manager below receives its change signal.
            CareQuickEntrySheet().show(childFragmentManager)
        }

        // Medication check-in; needs at least one medicine
        view.findViewById<Button>(R.id.rhythm_matrix_record).setOnClickListener {
            // The matrix record button stays visible even without medicines (see renderMatrix), so
            // this check is what keeps the check-in sheet from opening with nothing to check.
            if (MedicineStore.hasMedicines()) {
                MedCheckinSheet().show(childFragmentManager)
            } else {
                Toast.makeText(
                    requireContext(),
                    R.string.rhythm_matrix_no_medicine_toast,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // When a companion-care quick entry is saved, reload the week data.
        childFragmentManager.setFragmentResultListener(
            QuickEntrySheetBase.RESULT_KEY_CHANGED, viewLifecycleOwner
        ) { _, _ -> vm.refresh() }

        // Water buttons are wired separately because they write to WaterIntakeStore directly
        // instead of going through the view model.
        bindWaterActions(view)

        vm.weekLabel.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.rhythm_week_label).text = it
        }
        // Visibility is decided by vm.isThisWeek() rather than by the emitted offset value, so the
        // link is hidden exactly when the view model says the current week is shown.
        vm.weekOffset.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.rhythm_week_this).visibility =
                if (vm.isThisWeek()) View.GONE else View.VISIBLE
        }
        // Every new week list redraws all four cards, including vitals.
        vm.week.observe(viewLifecycleOwner) { days ->
            renderAll(view, days)
        }
        // A type change redraws only the vitals card; renderVitals takes the days from
        // vm.week.value itself, since this observer gets no list.
        vm.selectedVitalType.observe(viewLifecycleOwner) { renderVitals(view) }
    }

    override fun onResume() {
        super.onResume()
        // Re-pull data, including the family leaderboard from CompanionRecordStore.
        refreshData()
    }

    /**
     * view?.let skips the leaderboard when a host calls this while the fragment has no view, while
     * the view model still reloads.
     */
    override fun refreshData() {
        vm.refresh()
        view?.let { renderFamilyContrib(it) }
    }

    private fun bindWaterActions(view: View) {
        view.findViewById<Button>(R.id.rhythm_water_add200).setOnClickListener {
            // Each water action writes to the store first and then refreshes, so the next week
            // emission carries the new total into the chart and ring.
            WaterIntakeStore.addWater(200); vm.refresh()
        }
        view.findViewById<Button>(R.id.rhythm_water_add500).setOnClickListener {
            WaterIntakeStore.addWater(500); vm.refresh()
        }
        view.findViewById<Button>(R.id.rhythm_water_reset).setOnClickListener {
            WaterIntakeStore.resetToday(); vm.refresh()
        }
    }

    /**
     * Each card finds its own views by id and clears its containers, so the order here does not
     * matter for correctness.
     */
    private fun renderAll(root: View, days: List<DaySnapshot>) {
        renderHeat(root, days)
        renderMatrix(root, days)
        renderVitals(root)
        renderWater(root, days)
    }

    // ── Heat grid ──────────────────────────────────────────────────────────

    private fun renderHeat(root: View, days: List<DaySnapshot>) {
        val header = root.findViewById<LinearLayout>(R.id.rhythm_heat_header)
        val body = root.findViewById<LinearLayout>(R.id.rhythm_heat_body)
        val empty = root.findViewById<TextView>(R.id.rhythm_heat_empty)
        // cells is indexed [row][day]: it must have at least as many rows as heatRowTitles and no
        // row longer than days, or the indexing below throws.
        val cells = vm.heatGrid(days)

        header.removeAllViews()
        // The blank corner cell has the same fixed 40dp width as the row titles, so weekday
        // headers line up over the day columns.
        header.addView(cell(0f, 40f, 18f, "", null))
        days.forEach { d -> header.addView(cell(1f, 0f, 18f, d.weekday, d.isToday)) }

        body.removeAllViews()
        vm.heatRowTitles.forEachIndexed { ri, titleRes ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.bottomMargin = dp(5f).toInt() }
            }
            row.addView(cell(0f, 40f, 28f, getString(titleRes), null))
            // A cell shows "checked/total" only when something was checked, e.g. "2/3"; today's
            // column passes true for bold primary text but keeps its heat background instead of
            // the status chip.
            cells[ri].forEachIndexed { ci, c ->
                val today = days[ci].isToday
                row.addView(
                    cell(1f, 0f, 28f,
                        if (c.checked > 0) "${c.checked}/${c.total}" else "",
                        if (today) true else null,
                        bgRes = heatBgFor(c.percent)))
            }
            body.addView(row)
        }
        // The empty hint shows when every percent is zero, even if the grid has cells with totals.
        empty.visibility = if (cells.any { row -> row.any { it.percent != 0 } }) View.GONE
        else View.VISIBLE
    }

    /**
     * Maps a percent to one of five backgrounds with inclusive bounds: 0 or less gives level 0, 25
     * gives level 1, 30 gives level 2, 75 gives level 3 and 76 gives level 4. HEAT_BG_RES needs at
     * least five entries.
     */
    private fun heatBgFor(percent: Int): Int {
        val levels = RhythmViewModel.HEAT_BG_RES
        return when {
            percent <= 0 -> levels[0]
            percent <= 25 -> levels[1]
            percent <= 50 -> levels[2]
            percent <= 75 -> levels[3]
            else -> levels[4]
        }
    }

    // ── Medication matrix (by period) ─────────────────────────────────────

    private fun renderMatrix(root: View, days: List<DaySnapshot>) {
        val header = root.findViewById<LinearLayout>(R.id.rhythm_matrix_header)
        val body = root.findViewById<LinearLayout>(R.id.rhythm_matrix_body)
        val empty = root.findViewById<TextView>(R.id.rhythm_matrix_empty)
        val addBtn = root.findViewById<Button>(R.id.rhythm_matrix_add)
        val compliance = root.findViewById<TextView>(R.id.rhythm_matrix_compliance)
        val recordBtn = root.findViewById<Button>(R.id.rhythm_matrix_record)

        val has = MedicineStore.hasMedicines()
        empty.visibility = if (has) View.GONE else View.VISIBLE
        // Add and record stay visible in both states; the record click itself shows a toast when
        // no medicine exists.
        addBtn.visibility = View.VISIBLE
        header.visibility = if (has) View.VISIBLE else View.GONE
        body.visibility = if (has) View.VISIBLE else View.GONE
        recordBtn.visibility = View.VISIBLE

        // Weekly compliance; falls back to today's checked/total when unavailable
        if (!has) {
            // Without medicines the line reads as zero of zero and the grid is left unbuilt, since
            // header and body are hidden.
            compliance.text = getString(R.string.rhythm_matrix_today_fmt, 0, 0)
            return
        }
        // A negative rate is the signal that weekly compliance is not available, which switches
        // the line to today's checked and total counts from MedicineStore.
        val rate = vm.weeklyCompliance(days)
        compliance.text = if (rate < 0) {
            getString(
                R.string.rhythm_matrix_today_fmt,
                MedicineStore.getTodayCheckedCount(),
                MedicineStore.getTodayTotalCount(),
            )
        } else {
            getString(R.string.rhythm_matrix_compliance_fmt, rate)
        }

        // grid is looked up by the yyyy-MM-dd string from isoKey and then by period name, so its
        // keys must use that same date format and the names in MedicineStore.PERIODS.
        val grid = vm.checkinByPeriod(days)
        val totals = MedicineStore.getTotalSlotsByPeriod()

        // Header row: blank corner + weekdays + summary column
        header.removeAllViews()
        header.addView(cell(0f, 48f, 22f, "", null))
        days.forEach { d -> header.addView(cell(1f, 0f, 22f, d.weekday, d.isToday)) }
        header.addView(cell(0f, 36f, 22f, getString(R.string.rhythm_matrix_summary_col), null))

        // Body rows: one row per period
        body.removeAllViews()
        // Rows follow the order of MedicineStore.PERIODS; totals gives the number of slots per day
        // for each period, and a period missing from it counts as zero.
        MedicineStore.PERIODS.forEach { period ->
            val total = totals[period] ?: 0
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.bottomMargin = dp(4f).toInt() }
            }
            // Period label
            row.addView(cell(0f, 48f, 22f, period, null))

            // Day cells
            var weekTotal = 0
            var weekChecked = 0
            days.forEach { day ->
                val key = isoKey(day.calendar)
                val dayMap = grid[key] ?: emptyMap()
                val checked = dayMap[period] ?: 0
                // Only days of periods with slots add to the weekly sums; with 2 slots a day for 7
                // days weekTotal is 14, and checks of 1,2,2,1,2,1,0 give weekChecked 9.
                if (total > 0) { weekTotal += total; weekChecked += checked }
                // Per-day ratio, e.g. 3 of 4 slots gives 0.75 (primary text), 2 of 4 gives 0.5
                // (secondary) and 1 of 4 gives 0.25 (gray).
                val rate = if (total <= 0) 0f else checked.toFloat() / total
                // A dash marks both a period with no slots and a day with nothing checked, and
                // such cells get no background.
                val text = if (total <= 0 || checked <= 0) "–"
                else getString(R.string.rhythm_matrix_cell_fmt, checked)
                row.addView(
                    cell(
                        1f, 0f, 22f, text, null,
                        bgRes = if (checked > 0) complianceBgFor(rate) else null,
                        textColor = when {
                            // Branch order matters: a rate of 0.75 or more gets primary text, and
                            // 0.5 up to 0.75 gets secondary text.
                            total <= 0 -> colorGray()
                            rate >= 0.75f -> colorPrimary()
                            checked > 0 && rate >= 0.5f -> colorSecondary()
                            else -> colorGray()
                        },
                    )
                )
            }

            // Period summary cell
            val periodRate = if (weekTotal <= 0) 0 else weekChecked * 100 / weekTotal
            // The summary uses integer percent: 9 of 14 gives 9*100/14 = 64, drawn with secondary
            // text since it is below 75; a period with no slots shows 0.
            row.addView(
                cell(
                    0f, 36f, 22f,
                    getString(R.string.rhythm_matrix_period_summary_fmt, periodRate),
                    null,
                    bgRes = complianceBgFor(periodRate / 100f),
                    textColor = if (periodRate >= 75) colorPrimary() else colorSecondary(),
                )
            )
            body.addView(row)
        }
    }

    /**
     * Unlike heatBgFor this uses exclusive upper bounds on a 0..1 ratio: 0.4 gives level 1, 0.5
     * gives level 2, 0.75 gives level 3 and 1.0 or more gives level 4.
     */
    private fun complianceBgFor(ratio: Float): Int {
        val levels = RhythmViewModel.HEAT_BG_RES
        return when {
            ratio <= 0f -> levels[0]
            ratio < 0.5f -> levels[1]
            ratio < 0.75f -> levels[2]
            ratio < 1f -> levels[3]
            else -> levels[4]
        }
    }

    // ── Vitals sparklines ──────────────────────────────────────────────────

    private fun renderVitals(root: View) {
        // Returns until the first week list is published, because the vital-type observer can fire
        // before any week data exists.
        val days = vm.week.value ?: return
        val spark = root.findViewById<SparkView>(R.id.rhythm_vitals_spark)
        val latest = root.findViewById<TextView>(R.id.rhythm_vitals_latest)
        val empty = root.findViewById<TextView>(R.id.rhythm_vitals_empty)
        val chipBp = root.findViewById<TextView>(R.id.rhythm_vitals_chip_bp)
        val chipGlc = root.findViewById<TextView>(R.id.rhythm_vitals_chip_glucose)

        // ── chip selected state — show which metric is currently active ──
        val isBp = vm.selectedVitalType.value == "bp"
        // Both chips are restyled on every render, so exactly one looks selected whatever the
        // previous state was.
        chipBp.setBackgroundResource(if (isBp) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_unselected)
        chipBp.setTextColor(if (isBp) Color.WHITE else colorGray())
        chipGlc.setBackgroundResource(if (isBp) R.drawable.bg_chip_filter_unselected else R.drawable.bg_chip_filter_selected)
        chipGlc.setTextColor(if (isBp) colorGray() else Color.WHITE)

        val series: List<SparkView.Series>
        if (isBp) {
            // The lists hold one entry per day with nulls for days without readings; lastOrNull
            // with a non-null test picks the latest reading of the week, shown truncated by toInt,
            // so 128.6 reads "128".
            val sys = vm.systolicByDay(days); val dia = vm.diastolicByDay(days)
            val lastSys = sys.lastOrNull { it != null }
            val lastDia = dia.lastOrNull { it != null }
            series = listOf(
                SparkView.Series(sys, lastSys?.toInt()?.toString() ?: "", 0xFFE54A3C.toInt()),
                SparkView.Series(dia, lastDia?.toInt()?.toString() ?: "", 0xFF007A8C.toInt()),
            )
        } else {
            // The glucose label uses "%.1f" with the default locale, so 6.25 can read "6.3" or
            // "6,3" depending on device settings.
            val g = vm.glucoseByDay(days)
            val lastG = g.lastOrNull { it != null }
            // The second glucose series is a flat line of GLUCOSE_TARGET repeated once per day, so
            // it always matches the day count.
            series = listOf(
                SparkView.Series(g, lastG?.let { "%.1f".format(it) } ?: "",
                    0xFFE54A3C.toInt()),
                SparkView.Series(List(days.size) { RhythmViewModel.GLUCOSE_TARGET }, "", 0xFF2FA8A0.toInt(), true),
            )
        }

        // Only the first series decides whether data exists, so the constant target line never
        // counts as data and blood pressure with only diastolic readings shows the empty state.
        val hasAny = series.first().values.any { it != null }
        spark.visibility = if (hasAny) View.VISIBLE else View.GONE
        empty.visibility = if (hasAny) View.GONE else View.VISIBLE
        // Series are set even while the chart is hidden, so it holds the current week when it
        // becomes visible again.
        spark.setSeries(series)

        latest.visibility = if (hasAny) View.VISIBLE else View.GONE
        if (hasAny) {
            // The text reuses the series labels built above, so it matches the chart's latest
            // values.
            latest.text = if (isBp)
                getString(R.string.rhythm_vitals_bp_latest_fmt, series[0].label, series[1].label)
            else getString(R.string.rhythm_vitals_glucose_latest_fmt, series[0].label)
        }
    }

    // ── Water bar chart ────────────────────────────────────────────────────

    private fun renderWater(root: View, days: List<DaySnapshot>) {
        val chart = root.findViewById<WaterBarView>(R.id.rhythm_water_chart)
        val values = vm.waterByDay(days)
        // Today's total comes from the view model apart from the chart values, so the ring and
        // today line follow today even while another week is charted.
        val today = vm.todayWaterMl()
        // Passed so the chart can mark today's bar among the week's bars.
        val todayIdx = vm.todayIndexIn(days)
        chart.setData(values, days.map { it.dateLabel }, todayIdx, RhythmViewModel.WATER_TARGET_ML)

        root.findViewById<TextView>(R.id.rhythm_water_target).text =
            getString(R.string.rhythm_water_target_line_fmt, RhythmViewModel.WATER_TARGET_ML)
        root.findViewById<TextView>(R.id.rhythm_water_today).text =
            getString(R.string.rhythm_water_today_fmt, today, RhythmViewModel.WATER_TARGET_ML)
        // Float division avoids integer truncation; intake of one and a half times the target
        // gives 150, capped to 100.
        root.findViewById<RingProgressView>(R.id.rhythm_water_ring)
            .setProgress((today * 100f / RhythmViewModel.WATER_TARGET_ML).coerceAtMost(100f))
    }

    // ── 家人本周贡献 ──────────────────────────────────────────────────────
    // Shows the top three of CompanionRecordStore.leaderboardThisWeek(), each
    // with a bar scaled to the highest count.
    private fun renderFamilyContrib(root: View) {
        // findViewById returns null when the layout has no rank list, and the card is then
        // skipped.
        val list = root.findViewById<LinearLayout>(R.id.rhythm_family_rank_list) ?: return
        list.removeAllViews()
        // The first three entries are taken in the order the store returns them; no sorting
        // happens here.
        val rows = CompanionRecordStore.leaderboardThisWeek().take(3)
        // With no entries a single zero-filled line replaces the ranking.
        if (rows.isEmpty()) {
            val tv = TextView(requireContext()).apply {
                text = getString(R.string.rhythm_family_contrib_fmt, 0, 0)
                textSize = 13f
                setTextColor(colorSecondary())
            }
            list.addView(tv)
            return
        }
        // coerceAtLeast(1) keeps the division below from dividing by zero when every count is 0.
        val maxCount = rows.maxOf { it.second }.coerceAtLeast(1)
        rows.forEach { (name, count) ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.bottomMargin = dp(8f).toInt() }
            }
            val label = TextView(requireContext()).apply {
                text = getString(R.string.rhythm_family_rank_fmt, name, count)
                textSize = 13f
                setTextColor(colorPrimary())
            }
            row.addView(label)
            // Tiny inline bar (a "progress" view without an actual SeekBar)
            val bar = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(8f).toInt(),
                ).also { it.topMargin = dp(4f).toInt() }
            }
            // Bars scale to the top count with integer division: counts 6, 3 and 1 give 100, 50
            // and 16, and pct and 100 minus pct become the layout weights of the filled and empty
            // parts.
            val pct = (count * 100 / maxCount).coerceIn(0, 100)
            val filled = View(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, pct.toFloat())
                setBackgroundColor(resources.getColor(R.color.primary, null))
            }
            val empty = View(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, (100 - pct).toFloat())
                setBackgroundResource(R.drawable.bg_status_chip)
            }
            bar.addView(filled); bar.addView(empty)
            row.addView(bar)
            list.addView(row)
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun cell(
        widthWeight: Float, widthDp: Float, heightDp: Float,
        text: String, isToday: Boolean?,
        bgRes: Int? = null, textColor: Int? = null,
    ): TextView {
        // A positive weight gives width 0 so the weight shares the row; otherwise widthDp is a
        // fixed width. Null and false for isToday behave the same.
        val tv = TextView(requireContext()).apply {
            this.text = text
            gravity = Gravity.CENTER
            textSize = 11f
            setTextColor(textColor ?: (if (isToday == true) colorPrimary() else colorSecondary()))
            if (isToday == true) setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                if (widthWeight > 0f) 0 else dp(widthDp).toInt(),
                dp(heightDp).toInt(), widthWeight,
            )
        }
        if (bgRes != null) tv.setBackgroundResource(bgRes)
        // The today chip background applies only when no level background was given, so heat and
        // matrix cells keep their level colors.
        if (isToday == true && bgRes == null) tv.setBackgroundResource(R.drawable.bg_status_chip)
        return tv
    }

    /**
     * Converts dp to pixels, e.g. 40dp at density 2.0 gives 80 pixels.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
    /**
     * The primary text color is the black color resource.
     */
    private fun colorPrimary() = resources.getColor(R.color.black, null)
    private fun colorSecondary() = resources.getColor(R.color.text_secondary, null)
    private fun colorGray() = resources.getColor(R.color.text_gray, null)
    /**
     * A new formatter is built on each call, so every day of every period creates one while the
     * matrix is drawn.
     */
    private fun isoKey(cal: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
}
