/*
 * Shows today's date, four day-period bands, a row of shortcut chips and a two-tab switch that
 * embeds either NowFragment or RhythmFragment in a child container. Each band has an editable
 * diary note, a count of medicines taken, and either a vitals line or a sleep line. onViewCreated
 * wires the bands, chips and tabs, then refreshData fills the summaries from MedicineStore,
 * VitalsStore and DietStore and reloads the notes from DiaryStore; onResume calls refreshData
 * again. Notes are written back when an edit box loses focus, and for every band on pause, through
 * the diaryEdits map shared by these paths.
 */
package com.dalnoren.hulitong.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.home.AbnormalEventActivity
import com.dalnoren.hulitong.ui.main.home.AppointmentActivity
import com.dalnoren.hulitong.ui.main.home.HandoverActivity
import com.dalnoren.hulitong.ui.main.now.NowFragment
import com.dalnoren.hulitong.ui.main.rhythm.RhythmFragment
import com.dalnoren.hulitong.util.DiaryStore
import com.dalnoren.hulitong.util.DietStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.VitalsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DayNightFragment : Fragment(), Refreshable {

    /**
     * Created on first use, which is inside select in bindSegments; it shows the tagged child
     * fragments in the daynight_child_container view.
     */
    private val childHost by lazy { ChildFragmentHost(this, R.id.daynight_child_container) }

    /**
     * Links one included band layout to its title, its DiaryStore period key and its medicine
     * period label; useSleepLine swaps the vitals line for the sleep line, and bandTint is the
     * ARGB background colour.
     */
    private data class BandConfig(
        val includeId: Int,
        val titleRes: Int,
        val diaryPeriod: String,
        val medPeriod: String,
        val useSleepLine: Boolean = false,
        @androidx.annotation.ColorInt val bandTint: Int
    )

    /**
     * Each medPeriod must equal one of the labels matched in medLine's when; any other value drops
     * every medicine, so that band shows the no-medicine text.
     */
    private val bands = listOf(
        BandConfig(R.id.band_dawn, R.string.daynight_band_dawn, DiaryStore.PERIOD_DAWN, "早晨", bandTint = 0xFFFFF3E0.toInt()),
        BandConfig(R.id.band_afternoon, R.string.daynight_band_afternoon, DiaryStore.PERIOD_AFTERNOON, "午间", bandTint = 0xFFE3F2FD.toInt()),
        BandConfig(R.id.band_evening, R.string.daynight_band_evening, DiaryStore.PERIOD_EVENING, "晚间", bandTint = 0xFFFFE0B2.toInt()),
        BandConfig(R.id.band_night, R.string.daynight_band_night, DiaryStore.PERIOD_NIGHT, "睡前", useSleepLine = true, bandTint = 0xFFEDE7F6.toInt())
    )
    /**
     * Keyed by diary period and filled in band order in onViewCreated; persistDiaries and
     * refreshData reach the edit boxes only through this map.
     */
    private val diaryEdits = LinkedHashMap<String, EditText>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_day_night, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.daynight_date).text =
            SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(Date())
        // Read once here, so the focus listeners below save under the date key taken when the view
        // was created.
        val today = DiaryStore.todayKey()
        bands.forEach { cfg ->
            val inc = view.findViewById<View>(cfg.includeId)
            inc.setBackgroundColor(cfg.bandTint)
            inc.findViewById<TextView>(R.id.band_title).setText(cfg.titleRes)
            val et = inc.findViewById<EditText>(R.id.band_diary)
            diaryEdits[cfg.diaryPeriod] = et
            et.setText(DiaryStore.getNote(today, cfg.diaryPeriod))
            // Saving on focus loss stores a note as soon as the user moves to another field; null
            // text is stored as an empty string.
            et.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) DiaryStore.setNote(today, cfg.diaryPeriod, et.text?.toString().orEmpty())
            }
        }

        bindQuickChips(view.findViewById(R.id.daynight_quick_chips))
        bindSegments(view, savedInstanceState)
        refreshData()
    }

    override fun onPause() {
        super.onPause()
        // Saves every band, including the box that still has focus and whose listener has
        // therefore not fired.
        persistDiaries()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        // Returns without work when the view is absent, because other code may call this through
        // Refreshable before the view exists or after it is destroyed.
        val root = view ?: return
        // Only visible children are refreshed; a hidden segment is refreshed when it is selected.
        childFragmentManager.fragments.filter { !it.isHidden }.forEach { frag ->
            (frag as? Refreshable)?.refreshData()
        }
        val today = DiaryStore.todayKey()
        bands.forEach { cfg ->
            val inc = root.findViewById<View>(cfg.includeId)
            inc.findViewById<TextView>(R.id.band_med).text = medLine(cfg.medPeriod)
            inc.findViewById<TextView>(R.id.band_vitals).text =
                if (cfg.useSleepLine) sleepLine() else vitalsLine()
            // Replaces the box text with the stored note; the save in onPause runs before this
            // reload on resume, so typed text comes back.
            diaryEdits[cfg.diaryPeriod]?.setText(DiaryStore.getNote(today, cfg.diaryPeriod))
        }
    }

    private fun persistDiaries() {
        val today = DiaryStore.todayKey()
        diaryEdits.forEach { (period, et) ->
            DiaryStore.setNote(today, period, et.text?.toString().orEmpty())
        }
    }

    private fun medLine(period: String): String {
        // Keeps medicines flagged for this period, then counts those checked; for example three
        // morning medicines with two checked pass 2 and 3 to daynight_med_fmt.
        val meds = MedicineStore.getMedicineList().filter { m ->
            when (period) {
                "早晨" -> m.periodMorning
                "午间" -> m.periodNoon
                "晚间" -> m.periodEvening
                "睡前" -> m.periodNight
                else -> false
            }
        }
        if (meds.isEmpty()) return getString(R.string.daynight_med_none)
        val done = meds.count { MedicineStore.isPeriodChecked(it.id, period) }
        return getString(R.string.daynight_med_fmt, done, meds.size)
    }

    private fun vitalsLine(): String {
        val today = VitalsStore.getTodayDateString()
        // Each reading's createdAt is formatted as yyyy-MM-dd and compared as text with
        // VitalsStore's today string, so only matching readings remain.
        val list = VitalsStore.getAllVitals().filter {
            java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(java.util.Date(it.createdAt)) == today
        }
        if (list.isEmpty()) return getString(R.string.daynight_vitals_none)
        val parts = mutableListOf<String>()
        // Takes the first reading of each type in list order; a bp of 120/80 and glucose of 5.6
        // give "120/80 mmHg · 5.6 mmol/L", and a null glucose prints 0.0.
        list.firstOrNull { it.type == "bp" }?.let { parts.add("${it.systolic}/${it.diastolic} mmHg") }
        list.firstOrNull { it.type == "glucose" }?.let { parts.add("%.1f mmol/L".format(Locale.getDefault(), it.glucose ?: 0f)) }
        // Readings exist today but none is bp or glucose, so the empty text is shown.
        if (parts.isEmpty()) return getString(R.string.daynight_vitals_none)
        return getString(R.string.daynight_vitals_line_fmt, parts.joinToString(" · "))
    }

    private fun sleepLine(): String {
        val today = VitalsStore.getTodayDateString()
        // Uses the first sleep record whose creation date, formatted the same way, equals today's
        // string.
        val rec = DietStore.getAllSleepRecords().firstOrNull {
            java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(java.util.Date(it.createdAt)) == today
        } ?: return getString(R.string.daynight_sleep_none)
        return getString(R.string.daynight_sleep_line_fmt, rec.hours, rec.quality)
    }

    private fun bindSegments(view: View, savedInstanceState: Bundle?) {
        val segNow = view.findViewById<TextView>(R.id.daynight_seg_now)
        val segRhythm = view.findViewById<TextView>(R.id.daynight_seg_rhythm)
        // Marks one tab selected and the other not, then shows the matching child, creating it
        // only if the host has none under that tag.
        fun select(nowSelected: Boolean) {
            segNow.isSelected = nowSelected
            segRhythm.isSelected = !nowSelected
            if (nowSelected) {
                childHost.show(TAG_NOW) { NowFragment() }
            } else {
                childHost.show(TAG_RHYTHM) { RhythmFragment() }
            }
            // A segment shown again refreshes here; a new one refreshes in its own onResume.
            (childFragmentManager.findFragmentByTag(if (nowSelected) TAG_NOW else TAG_RHYTHM) as? Refreshable)?.refreshData()
        }
        segNow.setOnClickListener { select(true) }
        segRhythm.setOnClickListener { select(false) }
        // After a restore the fragment manager brings back the child fragments, so the default Now
        // segment is shown only on first creation; otherwise the tabs follow the restored child.
        if (savedInstanceState == null) select(true) else {
            // Evaluates to false when the Now child is missing as well as when it is hidden, so
            // the Rhythm tab is then marked.
            segNow.isSelected = childFragmentManager.findFragmentByTag(TAG_NOW)?.isHidden == false
            segRhythm.isSelected = !segNow.isSelected
        }
    }

    private fun bindQuickChips(row: LinearLayout) {
        // Clearing first keeps a second call from adding duplicate chips.
        row.removeAllViews()
        // Eight dp converted to pixels; at density 2.0 this is 16, giving chips 32 px side
        // padding, 16 px top and bottom padding and a 16 px end margin.
        val dp = (8 * resources.displayMetrics.density).toInt()
        val specs = listOf(
            R.string.daynight_chip_abnormal to AbnormalEventActivity::class.java,
            R.string.daynight_chip_handover to HandoverActivity::class.java,
            R.string.daynight_chip_appointment to AppointmentActivity::class.java
        )
        specs.forEach { (labelRes, cls) ->
            val chip = TextView(requireContext()).apply {
                setText(labelRes)
                setPadding(dp * 2, dp, dp * 2, dp)
                setBackgroundResource(R.drawable.bg_chip_outline)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.primary))
                textSize = 13f
                // Each chip opens the activity class paired with its label in specs.
                setOnClickListener { startActivity(Intent(requireContext(), cls)) }
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.marginEnd = dp
            row.addView(chip, lp)
        }
    }

    companion object {
        /**
         * Tags are how the fragment manager finds each child again after a restore and in select.
         */
        private const val TAG_NOW = "daynight_embed_now"
        private const val TAG_RHYTHM = "daynight_embed_rhythm"
    }
}
