/*
 * Shows a morning/noon/evening selector above an embedded child fragment and a summary line for
 * the chosen period. Tapping a sector sets selectedPeriod and calls refreshData, which also runs
 * on view creation and on every resume. refreshData refreshes the visible Refreshable children,
 * restyles the three sectors, then rebuilds the summary from MedicineStore.
 */
package com.dalnoren.hulitong.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.MedicineStore

/**
 * 用药·时钟：早/午/晚轮盘 + 药品明细（嵌入 [MedicationFragment]）。
 */
class MedClockFragment : Fragment(), Refreshable {

    companion object {
        private const val TAG_MEDICATION = "med_clock_embed_medication"
    }

    private val childHost: ChildFragmentHost by lazy {
        ChildFragmentHost(this, R.id.med_clock_child_container)
    }

    /**
     * Each entry pairs a sector view id with the period key that selectedPeriod and medsFor
     * compare against.
     */
    private val sectors: List<Triple<Int, String, Int>> = listOf(
        Triple(R.id.med_clock_morning, "早晨", R.string.med_period_morning),
        Triple(R.id.med_clock_noon, "午间", R.string.med_period_noon),
        Triple(R.id.med_clock_evening, "晚间", R.string.med_period_evening),
    )

    /**
     * Defaults to the first sector's key; it is never saved to the bundle, so it returns to this
     * value when the fragment is recreated.
     */
    private var selectedPeriod: String = "早晨"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_med_clock, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        for ((viewId, period, _) in sectors) {
            view.findViewById<TextView>(viewId).setOnClickListener {
                selectedPeriod = period
                refreshData()
            }
        }
        // Runs only on a fresh start; after recreation the child fragment manager restores the
        // embedded child by itself.
        if (savedInstanceState == null) {
            childHost.show(TAG_MEDICATION) { MedicationFragment() }
        }
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        // Does nothing when there is no view, since every step below reads from it.
        val root = view ?: return
        for (child in childFragmentManager.fragments) {
            // Hidden children are skipped, so only the shown child redraws.
            if (child.isHidden) continue
            (child as? Refreshable)?.refreshData()
        }
        for ((viewId, period, _) in sectors) {
            val tv = root.findViewById<TextView>(viewId)
            val active = period == selectedPeriod
            // The active sector is fully opaque and uses the primary color; the others drop to 55%
            // opacity in the normal text color.
            tv.alpha = if (active) 1f else 0.55f
            tv.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (active) R.color.primary else R.color.text_primary,
                ),
            )
        }
        bindSummary(root)
    }

    private fun bindSummary(root: View) {
        val period = selectedPeriod
        val items = medsFor(period)
        val summary = root.findViewById<TextView>(R.id.med_clock_period_summary)
        // For example, three medicines in the period with one checked give the format arguments
        // (3, 1): total first, then done.
        summary.text = if (items.isEmpty()) {
            getString(R.string.pill_period_empty)
        } else {
            val done = items.count { MedicineStore.isPeriodChecked(it.id, period) }
            getString(R.string.med_clock_period_count_fmt, items.size, done)
        }
    }

    /**
     * An unknown period key matches nothing, so the summary shows the empty text.
     */
    private fun medsFor(period: String): List<MedicineStore.MedicineItem> =
        MedicineStore.getMedicineList().filter { m ->
            when (period) {
                "午间" -> m.periodNoon
                "早晨" -> m.periodMorning
                "晚间" -> m.periodEvening
                else -> false
            }
        }
}
