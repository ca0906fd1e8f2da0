/*
 * Shows the record tab: a row of chips, one per StreamViewModel.Filter value, above a RecyclerView
 * of StreamRow items, with an empty layout shown in place of the list when there are no rows.
 * Tapping a chip only calls vm.setFilter. The fragment then reacts to two LiveData streams: filter
 * restyles the chips and relabels the empty-state button, and rows feeds the adapter and switches
 * between the list and the empty view. onResume and the Refreshable hook both end in vm.refresh.
 * Long-pressing an event row opens a confirmation dialog that calls vm.deleteRow, and the
 * empty-state button opens an entry screen chosen by the active filter.
 */
package com.dalnoren.hulitong.ui.main.stream

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.main.home.AbnormalEventActivity
import com.dalnoren.hulitong.ui.main.home.AppointmentActivity
import com.dalnoren.hulitong.ui.main.home.FallAssessmentActivity
import com.dalnoren.hulitong.ui.main.home.HandoverActivity
import com.dalnoren.hulitong.ui.main.home.MedicationActivity
import com.dalnoren.hulitong.ui.main.home.VitalsRecordActivity
import com.dalnoren.hulitong.ui.widget.TabFragmentShell

/**
 * Record tab: a row of filter chips above a list of stream events,
 * grouped under header rows.
 */
class StreamFragment : Fragment(), Refreshable {

    /**
     * Created through viewModels(), so it is scoped to this fragment and outlives view recreation
     * such as rotation, but not removal of the fragment.
     */
    private val vm: StreamViewModel by viewModels()

    /**
     * The tab background drawable is applied by TabFragmentShell around fragment_stream, and the
     * ids looked up in onViewCreated come from that inflated layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = TabFragmentShell.inflateWrapped(
        inflater, container, R.layout.fragment_stream, R.drawable.bg_tab_stream,
    )

    /**
     * Observers are bound to viewLifecycleOwner, so they stop with the view and are not stacked
     * again when the view is rebuilt while the fragment instance stays.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_record,
            R.string.tab_promo_record_title,
            R.string.tab_promo_record_subtitle,
        )

        val filterRow = view.findViewById<LinearLayout>(R.id.stream_filter_row)
        val recycler = view.findViewById<RecyclerView>(R.id.stream_list)
        val emptyLayout = view.findViewById<LinearLayout>(R.id.stream_empty)
        val emptyActionBtn = view.findViewById<TextView>(R.id.stream_empty_action)

        // DividerItemDecoration draws after every item regardless of view type, so header rows get
        // dividers as well.
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        val adapter = StreamAdapter(
            onEventClick = { row ->
                // Tapping a row does nothing; long-press asks for delete confirmation.
            },
            onEventLongClick = { row ->
                if (row.entry != null) {
                    // Header rows carry no entry, so the null check above means only event rows
                    // offer deletion. deleteRow runs only when the positive button is pressed, and
                    // the null cancel listener just dismisses the dialog.
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.stream_delete_confirm_title)
                        .setMessage(R.string.stream_delete_confirm_msg)
                        .setPositiveButton(R.string.stream_delete_confirm_ok) { _, _ ->
                            vm.deleteRow(row)
                        }
                        .setNegativeButton(R.string.stream_delete_confirm_cancel, null)
                        .show()
                }
            },
        )
        recycler.adapter = adapter

        // The filter is read when the button is clicked rather than captured earlier, and ALL is
        // used if the LiveData holds no value yet.
        emptyActionBtn.setOnClickListener {
            launchEntryFor(vm.filter.value ?: StreamViewModel.Filter.ALL)
        }

        // Build filter chips
        for (filter in StreamViewModel.Filter.values()) {
            // Chips are added in the declaration order of Filter.values(), so the on-screen order
            // follows the enum.
            val chip = buildFilterChip(filter)
            filterRow.addView(chip)
        }

        // Each filter emission restyles every chip and the empty-state label together, so both
        // always reflect the same active filter.
        vm.filter.observe(viewLifecycleOwner) { active ->
            updateChipSelection(filterRow, active)
            updateEmptyActionLabel(emptyActionBtn, active)
        }

        // The whole list is handed to the adapter on each emission. The list view and the empty
        // layout are always shown in opposite states, so zero rows shows only stream_empty.
        vm.rows.observe(viewLifecycleOwner) { list ->
            adapter.submitList(list)
            val isEmpty = list.isEmpty()
            recycler.visibility = if (isEmpty) View.GONE else View.VISIBLE
            emptyLayout.visibility = if (isEmpty) View.VISIBLE else View.GONE
        }
    }

    /**
     * Refreshing in onResume also covers the first display, because onResume follows
     * onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        refreshData()
    }

    /**
     * onResume and outside callers through Refreshable reach the same vm.refresh call.
     */
    override fun refreshData() {
        vm.refresh()
    }

    /**
     * ALL uses the fixed stream_empty_action text. Any other filter has its own label resource
     * substituted into stream_empty_action_fmt.
     */
    private fun updateEmptyActionLabel(btn: TextView, filter: StreamViewModel.Filter) {
        btn.text = if (filter == StreamViewModel.Filter.ALL) {
            getString(R.string.stream_empty_action)
        } else {
            getString(R.string.stream_empty_action_fmt, getString(filter.labelRes))
        }
    }

    /**
     * Launches the appropriate input activity for the currently filtered
     * stream type. Observation is routed through MainActivity when the host
     * is a MainActivity, otherwise it falls back to the vitals screen.
     */
    private fun launchEntryFor(filter: StreamViewModel.Filter) {
        // Each filter opens one screen. ALL and VITALS both open VitalsRecordActivity.
        when (filter) {
            StreamViewModel.Filter.ALL -> {
                // Defaults to the vitals screen.
                startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
            }
            StreamViewModel.Filter.MEDICATION ->
                startActivity(Intent(requireContext(), MedicationActivity::class.java))
            StreamViewModel.Filter.VITALS ->
                startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
            StreamViewModel.Filter.ABNORMAL ->
                startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
            StreamViewModel.Filter.ASSESS ->
                startActivity(Intent(requireContext(), FallAssessmentActivity::class.java))
            StreamViewModel.Filter.HANDOVER ->
                startActivity(Intent(requireContext(), HandoverActivity::class.java))
            StreamViewModel.Filter.APPOINTMENT ->
                startActivity(Intent(requireContext(), AppointmentActivity::class.java))
            StreamViewModel.Filter.OBSERVATION -> {
                val main = activity as? MainActivity
                if (main != null) {
                    main.navigateToNowForObservation()
                } else {
                    startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
                }
            }
        }
    }

    /**
     * Chips are built in code rather than inflated, and their sizes come from dp(). At density 2.0
     * the padding is 28px horizontal and 14px vertical, with a 12px end margin. At density 1.5,
     * 7dp gives 10.5, which toInt truncates to 10px.
     */
    private fun buildFilterChip(filter: StreamViewModel.Filter): TextView {
        val tv = TextView(requireContext())
        tv.text = getString(filter.labelRes)
        tv.textSize = 13f
        tv.gravity = Gravity.CENTER
        val padH = dp(14f).toInt()
        val padV = dp(7f).toInt()
        tv.setPadding(padH, padV, padH, padV)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginEnd = dp(6f).toInt() }
        tv.layoutParams = lp
        // The click does not style the chip itself; selection styling happens only when the filter
        // LiveData emits.
        tv.setOnClickListener { vm.setFilter(filter) }
        return tv
    }

    /**
     * Visits every child of the row and skips any that is not a TextView. Each chip gets either
     * the selected background with white text or the unselected background with gray text.
     */
    private fun updateChipSelection(filterRow: LinearLayout, active: StreamViewModel.Filter) {
        for (i in 0 until filterRow.childCount) {
            val child = filterRow.getChildAt(i) as? TextView ?: continue
            // Chips are matched to the active filter by their label text.
            val isActive = child.text == getString(active.labelRes)
            child.setBackgroundResource(
                if (isActive) R.drawable.bg_chip_filter_selected
                else R.drawable.bg_chip_filter_unselected,
            )
            // getColor with a null theme resolves the color resource without theme attributes.
            child.setTextColor(
                resources.getColor(
                    if (isActive) R.color.white else R.color.text_gray,
                    null,
                )
            )
        }
    }

    /**
     * Multiplies by the display density, so 14f at density 3.0 becomes 42f. Callers truncate the
     * result with toInt.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    // ─── Adapter: VIEW_TYPE_HEADER (header row) / VIEW_TYPE_EVENT (event row) ─────────

    inner class StreamAdapter(
        private val onEventClick: (StreamRow) -> Unit,
        private val onEventLongClick: (StreamRow) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Replaced wholesale by submitList and never modified in place.
         */
        private var items: List<StreamRow> = emptyList()

        /**
         * notifyDataSetChanged rebinds every visible row and does no diffing, so RecyclerView runs
         * no per-item change animations.
         */
        fun submitList(list: List<StreamRow>) {
            items = list
            notifyDataSetChanged()
        }

        /**
         * The isHeader flag alone decides the view type, so a header row never reaches
         * EventViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return if (items[position].isHeader) VIEW_TYPE_HEADER else VIEW_TYPE_EVENT
        }

        /**
         * Both view types inflate item_stream_event. Headers differ only in how HeaderViewHolder
         * hides and restyles parts of that layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_HEADER) {
                val v = layoutInflater.inflate(R.layout.item_stream_event, parent, false)
                HeaderViewHolder(v)
            } else {
                val v = layoutInflater.inflate(R.layout.item_stream_event, parent, false)
                EventViewHolder(v)
            }
        }

        /**
         * Dispatches on the holder class created for the row's view type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = items[position]
            when (holder) {
                is HeaderViewHolder -> holder.bind(row)
                is EventViewHolder -> holder.bind(row)
            }
        }

        override fun getItemCount(): Int = items.size

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(row: StreamRow) {
                // The icon is hidden, and its parent is made INVISIBLE rather than GONE, so the
                // parent still takes up its space in the row.
                val iconContainer = itemView.findViewById<View>(R.id.stream_event_icon)
                iconContainer.visibility = View.GONE
                (iconContainer.parent as ViewGroup).visibility = View.INVISIBLE

                val title = itemView.findViewById<TextView>(R.id.stream_event_title)
                // headerText wins when present; otherwise headerRes must be non-null, or the !!
                // throws NullPointerException.
                title.text = row.headerText ?: getString(row.headerRes!!)
                title.textSize = 13f
                title.setTextColor(title.resources.getColor(R.color.text_secondary, null))

                itemView.findViewById<TextView>(R.id.stream_event_subtitle).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.stream_event_time).visibility = View.GONE
                // No click listeners are set on header views here, and clicking is turned off.
                itemView.isClickable = false
            }
        }

        inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(row: StreamRow) {
                // Rows without an entry are not bound any further.
                val entry = row.entry ?: return

                val iconContainer = itemView.findViewById<View>(R.id.stream_event_icon)
                // Event holders are reused across entry kinds, so each bind sets the icon
                // visibility, title size and color, subtitle visibility and texts again rather
                // than relying on earlier values.
                iconContainer.visibility = View.VISIBLE
                (iconContainer.parent as ViewGroup).visibility = View.VISIBLE

                val title = itemView.findViewById<TextView>(R.id.stream_event_title)
                title.textSize = 15f
                title.setTextColor(title.resources.getColor(R.color.text_dark, null))

                val subtitle = itemView.findViewById<TextView>(R.id.stream_event_subtitle)
                subtitle.visibility = View.VISIBLE

                // Each entry kind picks an icon container background, an icon and its own title
                // format. Kinds not listed fall to else and set none of these.
                when (entry) {
                    is StreamEntry.VitalEntry -> {
                        iconContainer.setBackgroundResource(R.drawable.bg_icon_container_green)
                        itemView.findViewById<ImageView>(R.id.stream_event_icon)
                            .setImageResource(R.drawable.ic_event_bp)
                        // Systolic and diastolic values are filled into the format string in that
                        // order.
                        title.text = getString(R.string.stream_item_vitals_bp_fmt, entry.systolic, entry.diastolic)
                        subtitle.text = entry.note.ifBlank { "" }
                    }
                    is StreamEntry.GlucoseEntry -> {
                        iconContainer.setBackgroundResource(R.drawable.bg_icon_container_orange)
                        itemView.findViewById<ImageView>(R.id.stream_event_icon)
                            .setImageResource(R.drawable.ic_event_bp)
                        title.text = getString(R.string.stream_item_vitals_glucose_fmt, entry.glucose)
                        subtitle.text = entry.note.ifBlank { "" }
                    }
                    is StreamEntry.AbnormalEntry -> {
                        iconContainer.setBackgroundResource(R.drawable.bg_icon_container_red)
                        itemView.findViewById<ImageView>(R.id.stream_event_icon)
                            .setImageResource(R.drawable.ic_event_alert)
                        title.text = getString(R.string.stream_item_abnormal_fmt, entry.type, entry.status)
                        subtitle.text = entry.desc
                    }
                    is StreamEntry.FallEntry -> {
                        iconContainer.setBackgroundResource(R.drawable.bg_icon_container_green)
                        itemView.findViewById<ImageView>(R.id.stream_event_icon)
                            .setImageResource(R.drawable.ic_event_assess)
                        title.text = getString(R.string.stream_item_fall_title_fmt, entry.score)
                        subtitle.text = entry.level
                    }
                    is StreamEntry.CognitiveEntry -> {
                        iconContainer.setBackgroundResource(R.drawable.bg_icon_container_green)
                        itemView.findViewById<ImageView>(R.id.stream_event_icon)
                            .setImageResource(R.drawable.ic_event_assess)
                        title.text = getString(R.string.stream_item_cog_title_fmt, entry.score)
                        subtitle.text = entry.level
                    }
                    is StreamEntry.HandoverEntry -> {
                        iconContainer.setBackgroundResource(R.drawable.bg_icon_container_orange)
                        itemView.findViewById<ImageView>(R.id.stream_event_icon)
                            .setImageResource(R.drawable.ic_event_handover)
                        // The caregiver is passed with the fixed count 1 as the second format
                        // argument.
                        title.text = getString(R.string.stream_item_handover_title_fmt, entry.caregiver, 1)
                        subtitle.text = entry.summary
                    }
                    is StreamEntry.ObservationEntry -> {
                        iconContainer.setBackgroundResource(R.drawable.bg_icon_container_blue)
                        itemView.findViewById<ImageView>(R.id.stream_event_icon)
                            .setImageResource(R.drawable.ic_event_observe)
                        title.text = getString(R.string.stream_item_observation_title_fmt, entry.mood, entry.activity)
                        // A non-blank note is shown as it is. A blank note falls back to appetite
                        // and activity joined by a middle dot: appetite "good" and activity "walk"
                        // give "good · walk".
                        subtitle.text = entry.note.ifBlank { "${entry.appetite} · ${entry.activity}" }
                    }
                    is StreamEntry.MedicationCheckinEntry -> {
                        iconContainer.setBackgroundResource(R.drawable.bg_icon_container_green)
                        itemView.findViewById<ImageView>(R.id.stream_event_icon)
                            .setImageResource(R.drawable.ic_event_pill)
                        title.text = getString(R.string.stream_item_med_title_fmt, entry.medicineName, entry.dosage)
                        subtitle.text = entry.period
                    }
                    is StreamEntry.AppointmentEntry -> {
                        iconContainer.setBackgroundResource(R.drawable.bg_icon_container_orange)
                        itemView.findViewById<ImageView>(R.id.stream_event_icon)
                            .setImageResource(R.drawable.ic_event_appointment)
                        title.text = getString(R.string.stream_item_appointment_title_fmt, entry.department, entry.doctor)
                        subtitle.text = entry.notes
                    }
                    else -> {}
                }

                // The time text and both listeners are set for every event row, whichever kind it
                // is.
                itemView.findViewById<TextView>(R.id.stream_event_time).text = row.timeText
                itemView.setOnClickListener { onEventClick(row) }
                // Returning true consumes the long press, so the plain click callback does not
                // also fire for the same touch.
                itemView.setOnLongClickListener { onEventLongClick(row); true }
            }
        }
    }

    /**
     * Compared in getItemViewType and onCreateViewHolder; the two values only need to differ.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_EVENT = 1
    }
}
