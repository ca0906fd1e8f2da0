/*
 * Lets the user add caregiving shift entries (date, day or night shift, caregiver name and an
 * optional note) and lists every stored entry. onCreate binds the views, wires the listeners and
 * renders the list once. The add card stays hidden until the add button reveals it, and the toggle
 * button then collapses or expands it. Saving checks the date and caregiver, appends a
 * ScheduleStore.ScheduleItem built with the shift held in selectedShift, clears the form, hides
 * the card and re-renders from the store. The chip row's child order must match the day-then-night
 * order that selectShift uses to map indexes to shift values.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AppointmentStore
import com.dalnoren.hulitong.util.ScheduleStore
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending

/**
 * 护理排班（首页入口）
 * 保存后写入 [ScheduleStore]。
 */
class ScheduleActivity : AppCompatActivity() {

    private lateinit var etDate: EditText
    private lateinit var etCaregiver: EditText
    private lateinit var etNote: EditText
    private lateinit var shiftRow: LinearLayout
    private lateinit var addCard: View
    private lateinit var toggleBtn: TextView
    private lateinit var tvListTitle: TextView
    private lateinit var llListContainer: LinearLayout
    private lateinit var llEmpty: View

    /**
     * Current shift picked by the chips. It defaults to day and is read by onSave when it builds
     * the item.
     */
    private var selectedShift: String = SHIFT_DAY

    companion object {
        /**
         * These values are stored in ScheduleItem.shift and matched in buildItemView to pick a
         * label; any other stored value is shown as it stands.
         */
        private const val SHIFT_DAY = "day"
        private const val SHIFT_NIGHT = "night"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        // bindViews must run before the setup calls, because they read the lateinit fields and
        // reading an unset one throws.
        bindViews()
        setupBack()
        setupShiftChips()
        setupAddButton()
        setupToggleButton()
        setupSaveButton()
        renderList()
    }

    private fun bindViews() {
        etDate = findViewById(R.id.et_date)
        etCaregiver = findViewById(R.id.et_caregiver)
        etNote = findViewById(R.id.et_note)
        shiftRow = findViewById(R.id.schedule_shift_row)
        addCard = findViewById(R.id.schedule_add_card)
        toggleBtn = findViewById(R.id.schedule_btn_toggle)
        tvListTitle = findViewById(R.id.tv_schedule_title)
        llListContainer = findViewById(R.id.ll_schedule_container)
        llEmpty = findViewById(R.id.ll_schedule_empty)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupShiftChips() {
        val items = listOf(
            SHIFT_DAY to R.string.schedule_shift_day,
            SHIFT_NIGHT to R.string.schedule_shift_night
        )
        // Clearing first keeps child indexes aligned with items, which selectShift relies on.
        shiftRow.removeAllViews()
        items.forEachIndexed { idx, (value, labelRes) ->
            val chip = TextView(this).apply {
                text = getString(labelRes)
                textSize = 13f
                gravity = Gravity.CENTER
                isSingleLine = true
                setPadding(dp(18f).toInt(), dp(8f).toInt(), dp(18f).toInt(), dp(8f).toInt())
                // Every chip starts with the selected style; the selectShift call after the loop
                // restyles all but the current one.
                setBackgroundResource(R.drawable.bg_chip_filter_selected)
                setTextColor(getColor(R.color.white))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Only chips after the first get a start margin, which puts an 8dp gap between
                    // neighbours.
                    if (idx > 0) marginStart = dp(8f).toInt()
                }
                setOnClickListener { selectShift(value) }
            }
            shiftRow.addView(chip)
        }
        // Applies the styling for the remembered shift, which is day on first creation.
        selectShift(selectedShift)
    }

    private fun selectShift(value: String) {
        selectedShift = value
        val values = listOf(SHIFT_DAY, SHIFT_NIGHT)
        for (i in 0 until shiftRow.childCount) {
            val tv = shiftRow.getChildAt(i) as? TextView ?: continue
            // Child i is matched against values[i], so the chip at index 1 stands for night; any
            // child past index 1 gets null from getOrNull and is styled unselected.
            val selected = values.getOrNull(i) == value
            tv.setBackgroundResource(
                if (selected) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_unselected
            )
            tv.setTextColor(
                getColor(
                    if (selected) R.color.white else R.color.text_gray
                )
            )
        }
    }

    private fun setupAddButton() {
        findViewById<TextView>(R.id.schedule_btn_add).setOnClickListener {
            addCard.visibility = View.VISIBLE
            toggleBtn.visibility = View.VISIBLE
            toggleBtn.text = getString(R.string.schedule_toggle_collapse)
            // Focus is requested in a post so it runs after the card, just made visible, has been
            // laid out.
            addCard.post {
                etDate.requestFocus()
            }
        }
    }

    private fun setupToggleButton() {
        toggleBtn.setOnClickListener {
            // The card's visibility is the only expanded state; no separate flag is kept.
            val isExpanded = addCard.visibility == View.VISIBLE
            addCard.visibility = if (isExpanded) View.GONE else View.VISIBLE
            toggleBtn.text = getString(
                if (isExpanded) R.string.schedule_toggle_expand
                else R.string.schedule_toggle_collapse
            )
        }
    }

    private fun setupSaveButton() {
        findViewById<Button>(R.id.btn_save_schedule).setOnClickListener { onSave() }
    }

    private fun onSave() {
        val date = etDate.text.toString().trim()
        if (date.isEmpty()) {
            Toast.makeText(this, R.string.schedule_toast_date_required, Toast.LENGTH_SHORT).show()
            etDate.requestFocus()
            return
        }
        // Empty input is caught above, so the empty-date toast stays distinct from the format
        // toast.
        if (!AppointmentStore.isValidDate(date)) {
            Toast.makeText(this, R.string.schedule_toast_date_format, Toast.LENGTH_SHORT).show()
            etDate.requestFocus()
            return
        }
        val caregiver = etCaregiver.text.toString().trim()
        if (caregiver.isEmpty()) {
            // The caregiver field's label string is shown as the toast when the name is blank.
            Toast.makeText(
                this,
                getString(R.string.schedule_field_caregiver),
                Toast.LENGTH_SHORT
            ).show()
            etCaregiver.requestFocus()
            return
        }
        // The note may be empty after trimming; buildItemView skips blank notes.
        ScheduleStore.addSchedule(
            ScheduleStore.ScheduleItem(
                date = date,
                shift = selectedShift,
                caregiverName = caregiver,
                note = etNote.text.toString().trim()
            )
        )
        Toast.makeText(this, R.string.schedule_toast_saved, Toast.LENGTH_SHORT).show()
        etDate.setText("")
        etCaregiver.setText("")
        etNote.setText("")
        // Hides both the card and the toggle, returning to the state before the add button was
        // tapped; selectedShift is kept for the next entry.
        addCard.visibility = View.GONE
        toggleBtn.visibility = View.GONE
        renderList()
    }

    private fun renderList() {
        // Dates are compared as plain strings, not parsed; entries with the same date string fall
        // back to createdAt, newest first.
        val items = ScheduleStore.getAllSchedules()
            .sortedWith(
                compareByDescending<ScheduleStore.ScheduleItem> { it.date }
                    .thenByDescending { it.createdAt }
            )

        // The title is filled with the item count, so three stored items put 3 into the format
        // string.
        tvListTitle.text = getString(R.string.schedule_section_title_fmt, items.size)
        tvListTitle.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        llListContainer.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        // Old rows are removed before adding so that each re-render after a save does not
        // duplicate entries.
        llListContainer.removeAllViews()
        items.forEach { llListContainer.addView(buildItemView(it)) }
        llEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun buildItemView(item: ScheduleStore.ScheduleItem): View {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10f).toInt() }
        }
        // A known shift value maps to its localized label; any other value is shown raw.
        val shiftLabel = when (item.shift) {
            SHIFT_DAY -> getString(R.string.schedule_shift_day)
            SHIFT_NIGHT -> getString(R.string.schedule_shift_night)
            else -> item.shift
        }
        container.addView(TextView(this).apply {
            text = getString(
                R.string.schedule_item_fmt,
                item.date,
                shiftLabel,
                item.caregiverName
            )
            textSize = 14f
            setTextColor(getColor(R.color.text_dark))
        })
        // The note line is added only when it has visible text, so entries without a note take one
        // row.
        if (item.note.isNotBlank()) {
            container.addView(TextView(this).apply {
                text = item.note
                textSize = 12f
                setTextColor(getColor(R.color.text_secondary))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(2f).toInt() }
            })
        }
        return container
    }

    /**
     * Converts dp to pixels by screen density; for example 18dp at density 2.0 gives 36f, which
     * callers then truncate with toInt.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density
}
