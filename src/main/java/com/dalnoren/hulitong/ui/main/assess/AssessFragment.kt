/*
 * Shows the assessment tab: a header with the combined risk, one card each for the latest fall and
 * cognitive assessments, and a list of upcoming appointments, all taken from AssessViewModel. On
 * every resume the fragment asks the view model to reload through refreshData. Two LiveData
 * observers then redraw the screen: an emission of totalRisk redraws the header and both cards,
 * and an emission of upcomingAppointments rebuilds the appointment list. The render methods read
 * the other view-model values directly when they draw, without observing them, so changes to those
 * values appear only when one of the two observed fields emits.
 */
package com.dalnoren.hulitong.ui.main.assess

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.main.home.AppointmentActivity
import com.dalnoren.hulitong.ui.main.home.CognitiveAssessmentActivity
import com.dalnoren.hulitong.ui.main.home.FallAssessmentActivity
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.AppointmentStore

class AssessFragment : Fragment(), Refreshable {

    /**
     * Scoped to this fragment by viewModels(), so the same instance survives configuration changes
     * but not the fragment's removal.
     */
    private val vm: AssessViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // TabFragmentShell wraps fragment_assess with the tab's background drawable, and
        // onViewCreated then looks up the views in the result.
        return TabFragmentShell.inflateWrapped(
            inflater, container,
            R.layout.fragment_assess,
            R.drawable.bg_tab_assess
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_record,
            R.string.tab_promo_record_title,
            R.string.tab_promo_record_subtitle
        )

        // 历史记录按钮暂无动作
        view.findViewById<Button>(R.id.assess_fall_history).setOnClickListener { }
        // The reassess button and the empty-state button both open the fall assessment with no
        // extras. renderFallCard shows the empty-state button only while there is no fall result.
        view.findViewById<Button>(R.id.assess_fall_reassess).setOnClickListener {
            startActivity(Intent(requireContext(), FallAssessmentActivity::class.java))
        }
        view.findViewById<Button>(R.id.assess_fall_empty_action).setOnClickListener {
            startActivity(Intent(requireContext(), FallAssessmentActivity::class.java))
        }

        view.findViewById<Button>(R.id.assess_cog_history).setOnClickListener { }
        view.findViewById<Button>(R.id.assess_cog_reassess).setOnClickListener {
            startActivity(Intent(requireContext(), CognitiveAssessmentActivity::class.java))
        }
        view.findViewById<Button>(R.id.assess_cog_empty_action).setOnClickListener {
            startActivity(Intent(requireContext(), CognitiveAssessmentActivity::class.java))
        }

        // Add and manage open the same AppointmentActivity with no extras, so both buttons lead to
        // the same screen.
        view.findViewById<Button>(R.id.assess_appt_add).setOnClickListener {
            startActivity(Intent(requireContext(), AppointmentActivity::class.java))
        }
        view.findViewById<Button>(R.id.assess_appt_manage).setOnClickListener {
            startActivity(Intent(requireContext(), AppointmentActivity::class.java))
        }

        // The emitted value is ignored, and each renderer re-reads what it needs from vm. Binding
        // to viewLifecycleOwner stops the observers when the view is destroyed, so the captured
        // view is never drawn after that.
        vm.totalRisk.observe(viewLifecycleOwner) {
            renderHero(view)
            renderFallCard(view)
            renderCognitiveCard(view)
        }
        vm.upcomingAppointments.observe(viewLifecycleOwner) {
            renderApptList(view)
        }
    }

    /**
     * Reloading on each resume makes results saved in the launched assessment or appointment
     * screens show up on return.
     */
    override fun onResume() {
        super.onResume()
        refreshData()
    }

    /**
     * Comes from Refreshable, so a host can also force a reload without a resume.
     */
    override fun refreshData() {
        vm.refresh()
    }

    // ── Render ────────────────────────────────────────────────────────────────

    private fun renderHero(view: View) {
        // Before the first load, a null total shows as 0 and a null level as empty text. riskLevel
        // is not observed, so it redraws only together with totalRisk.
        val total = vm.totalRisk.value ?: 0
        view.findViewById<TextView>(R.id.assess_hero_score).text = total.toString()
        view.findViewById<TextView>(R.id.assess_hero_level).text = vm.riskLevel.value ?: ""
        val fall = vm.fallLatest()
        val cog = vm.cognitiveLatest()
        val envTotal = vm.envTotal
        // The format gets the filled count first and the total second, so 3 filled out of 10
        // passes (3, 10).
        val envFilled = vm.envProgress()
        // A dash stands in when no fall or cognitive assessment has been saved yet.
        view.findViewById<TextView>(R.id.assess_hero_fall_score).text =
            fall?.totalScore?.toString() ?: "–"
        view.findViewById<TextView>(R.id.assess_hero_cog_score).text =
            cog?.totalScore?.toString() ?: "–"
        view.findViewById<TextView>(R.id.assess_hero_env_progress).text =
            getString(R.string.assess_env_progress_fmt, envFilled, envTotal)
    }

    private fun renderFallCard(view: View) {
        val fall = vm.fallLatest()
        val scoreTv = view.findViewById<TextView>(R.id.assess_fall_score)
        val evalTv = view.findViewById<TextView>(R.id.assess_fall_eval_at)
        val emptyTv = view.findViewById<TextView>(R.id.assess_fall_empty)
        val emptyBtn = view.findViewById<Button>(R.id.assess_fall_empty_action)
        // Visibility is switched in pairs: score and time are shown with a result, and the empty
        // text and button are shown without one, never both pairs at once.
        if (fall != null) {
            scoreTv.text = getString(R.string.assess_fall_score_fmt, fall.totalScore, fall.riskLevel)
            scoreTv.visibility = View.VISIBLE
            evalTv.text = getString(R.string.assess_fall_eval_at_fmt, vm.formatSavedTime(fall.createdAt))
            evalTv.visibility = View.VISIBLE
            emptyTv.visibility = View.GONE
            emptyBtn.visibility = View.GONE
        } else {
            scoreTv.visibility = View.GONE
            evalTv.visibility = View.GONE
            emptyTv.visibility = View.VISIBLE
            emptyBtn.visibility = View.VISIBLE
        }
    }

    private fun renderCognitiveCard(view: View) {
        val cog = vm.cognitiveLatest()
        val scoreTv = view.findViewById<TextView>(R.id.assess_cog_score)
        val evalTv = view.findViewById<TextView>(R.id.assess_cog_eval_at)
        val emptyTv = view.findViewById<TextView>(R.id.assess_cog_empty)
        val emptyBtn = view.findViewById<Button>(R.id.assess_cog_empty_action)
        if (cog != null) {
            // Mirrors renderFallCard but reads cog.level where the fall card reads riskLevel.
            scoreTv.text = getString(R.string.assess_cog_score_fmt, cog.totalScore, cog.level)
            scoreTv.visibility = View.VISIBLE
            evalTv.text = getString(R.string.assess_cog_eval_at_fmt, vm.formatSavedTime(cog.createdAt))
            evalTv.visibility = View.VISIBLE
            emptyTv.visibility = View.GONE
            emptyBtn.visibility = View.GONE
        } else {
            scoreTv.visibility = View.GONE
            evalTv.visibility = View.GONE
            emptyTv.visibility = View.VISIBLE
            emptyBtn.visibility = View.VISIBLE
        }
    }

    private fun renderApptList(view: View) {
        // A null list before the first emission is treated as empty.
        val list = vm.upcomingAppointments.value ?: emptyList()
        val listLayout = view.findViewById<LinearLayout>(R.id.assess_appt_list)
        val emptyTv = view.findViewById<TextView>(R.id.assess_appt_empty)
        val badgeTv = view.findViewById<TextView>(R.id.assess_appt_badge)
        // Cleared first so that each emission rebuilds the list instead of appending duplicates.
        listLayout.removeAllViews()
        if (list.isEmpty()) {
            emptyTv.visibility = View.VISIBLE
            badgeTv.visibility = View.GONE
        } else {
            emptyTv.visibility = View.GONE
            badgeTv.visibility = View.VISIBLE
            // The badge shows the item count, so three appointments pass 3 to the format. It is
            // hidden when the list is empty.
            badgeTv.text = getString(R.string.assess_appt_badge_fmt, list.size)
            list.forEach { appt ->
                listLayout.addView(buildApptItem(appt))
                // 与最后一项不相等时加分隔线
                if (appt != list.last()) {
                    // The test compares items with equals, so a single-item list gets no divider,
                    // and neither does any item equal to the last one. Each divider is 1dp tall
                    // with 8dp margins above and below.
                    val divider = View(requireContext()).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp(1f).toInt()
                        ).also { it.topMargin = dp(8f).toInt(); it.bottomMargin = dp(8f).toInt() }
                        setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.divider))
                    }
                    listLayout.addView(divider)
                }
            }
        }
    }

    private fun buildApptItem(appt: AppointmentStore.AppointmentItem): View {
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // 0 shows as today and 1 as tomorrow. Any other value, negative ones included, goes
        // through the later format, so 5 shows as the later text with 5.
        val days = vm.appointmentDaysDiff(appt.date)
        val daysText = when {
            days == 0 -> getString(R.string.assess_appt_days_today)
            days == 1 -> getString(R.string.assess_appt_days_tomorrow)
            else -> getString(R.string.assess_appt_days_later_fmt, days)
        }
        val titleTv = TextView(requireContext()).apply {
            // The appointment's date string goes into the text as it is stored, next to the
            // relative day text, department and doctor.
            text = getString(R.string.assess_appt_item_fmt, daysText, appt.department, appt.doctor, appt.date)
            textSize = 13f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
        }
        container.addView(titleTv)
        // Notes that are empty or contain only whitespace add no second line.
        if (appt.notes.isNotBlank()) {
            val noteTv = TextView(requireContext()).apply {
                text = appt.notes
                textSize = 12f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.topMargin = dp(2f).toInt() }
            }
            container.addView(noteTv)
        }
        return container
    }

    /**
     * Returns pixels as a Float, and callers truncate them with toInt. At density 2.75, dp(1f)
     * gives 2.75, which becomes 2px, and dp(8f) gives 22px.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
}
