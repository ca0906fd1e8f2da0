/*
 * Shows the stored medicines grouped into four time-of-day bands and lets the user add, edit and
 * delete them through dialogs. renderList rebuilds every band from MedicineStore each time it
 * runs. It is called on view creation, on resume, through refreshData and after every save or
 * delete, so the screen never holds its own copy of the list. showEditor builds its form in code
 * and keeps the four period flags in local variables. The chip click lambdas and the Save handler
 * both capture those variables, and syncChips repaints the chips from them.
 */
package com.dalnoren.hulitong.ui.main

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.MedicineStore
import java.util.UUID

class MedicationFragment : Fragment(), Refreshable {

    /**
     * Pairs a band's title and colours with the predicate that decides which items are listed
     * under it.
     */
    private data class PeriodBand(
        @StringRes val titleRes: Int,
        @ColorRes val stripeColorRes: Int,
        @ColorRes val tintColorRes: Int,
        val predicate: (MedicineStore.MedicineItem) -> Boolean
    )

    /**
     * The list order is the on-screen band order. Each predicate reads one period flag, so an item
     * flagged for both morning and night is shown in both bands.
     */
    private val periodBands = listOf(
        PeriodBand(
            R.string.med_period_band_title_morning,
            R.color.band_stripe_dawn,
            R.color.band_tint_dawn
        ) { it.periodMorning },
        PeriodBand(
            R.string.med_period_band_title_noon,
            R.color.band_stripe_afternoon,
            R.color.band_tint_afternoon
        ) { it.periodNoon },
        PeriodBand(
            R.string.med_period_band_title_evening,
            R.color.band_stripe_evening,
            R.color.band_tint_evening
        ) { it.periodEvening },
        PeriodBand(
            R.string.med_period_band_title_night,
            R.color.band_stripe_night,
            R.color.band_tint_night
        ) { it.periodNight }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_medication, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Passing null tells showEditor to create a new item rather than edit one.
        view.findViewById<View>(R.id.med_add_btn).setOnClickListener { showEditor(null) }
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        renderList()
    }

    private fun renderList() {
        // view is null before onCreateView or after the view is destroyed; refreshData can still
        // be called then, so the method returns without touching anything.
        val root = view ?: return
        val sectionsHost = root.findViewById<LinearLayout>(R.id.med_period_sections)
        val emptyBox = root.findViewById<LinearLayout>(R.id.med_empty_box)
        // Old sections are cleared first so that repeated refreshes do not stack duplicate bands.
        sectionsHost.removeAllViews()

        val data = MedicineStore.getMedicineList()
        emptyBox.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        sectionsHost.visibility = if (data.isEmpty()) View.GONE else View.VISIBLE
        // Only a fully empty store shows the empty box. Once any medicine exists, all four bands
        // are built, and bands with no match get a placeholder line.
        if (data.isEmpty()) return

        val inflater = LayoutInflater.from(requireContext())
        periodBands.forEach { band ->
            val group = data.filter(band.predicate)
            val section = inflater.inflate(R.layout.item_med_period_band, sectionsHost, false)
            val ctx = requireContext()
            section.setBackgroundColor(ContextCompat.getColor(ctx, band.tintColorRes))
            section.findViewById<View>(R.id.med_period_stripe)
                .setBackgroundColor(ContextCompat.getColor(ctx, band.stripeColorRes))
            section.findViewById<TextView>(R.id.med_period_title).setText(band.titleRes)
            // The summary formats the band's own match count. For example, three items flagged
            // morning make the morning band's count argument 3.
            section.findViewById<TextView>(R.id.med_period_summary).text =
                getString(R.string.med_period_band_count_fmt, group.size)
            val list = section.findViewById<LinearLayout>(R.id.med_period_list)

            if (group.isEmpty()) {
                list.addView(TextView(ctx).apply {
                    text = getString(R.string.med_period_band_empty)
                    setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                    textSize = 13f
                })
            } else {
                group.forEach { item ->
                    val row = inflater.inflate(R.layout.item_med_row, list, false)
                    row.findViewById<TextView>(R.id.med_row_name).text = item.name
                    // The periods text is hidden because the band an item sits in already shows
                    // its period.
                    row.findViewById<TextView>(R.id.med_row_periods).visibility = View.GONE
                    // Shows the dosage, falling back to the notes and then to a dash. A blank
                    // dosage with notes "after meal" displays "after meal".
                    row.findViewById<TextView>(R.id.med_row_dosage).text =
                        item.dosage.ifBlank { item.notes.ifBlank { "—" } }
                    // Both buttons capture this item instance, so the editor reuses its id, days
                    // and createdAt, and delete removes it by id.
                    row.findViewById<TextView>(R.id.med_row_edit).setOnClickListener { showEditor(item) }
                    row.findViewById<TextView>(R.id.med_row_delete).setOnClickListener { confirmDelete(item) }
                    list.addView(row)
                }
            }
            sectionsHost.addView(section)
        }
    }

    private fun confirmDelete(item: MedicineStore.MedicineItem) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.med_delete_confirm_title)
            .setMessage(R.string.med_delete_confirm_msg)
            .setPositiveButton(R.string.common_delete) { _, _ ->
                MedicineStore.deleteMedicine(item.id)
                // The list is redrawn right after deletion so the removed row disappears.
                renderList()
                Toast.makeText(requireContext(), R.string.med_saved_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showEditor(item: MedicineStore.MedicineItem?) {
        // This is 20dp in pixels. At density 3.0 it gives 60, so the form gets 60px side padding
        // and 30px top padding.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val ctx = requireContext()
        val nameInput = EditText(ctx).apply { hint = getString(R.string.med_field_name_hint); inputType = InputType.TYPE_CLASS_TEXT; setText(item?.name ?: "") }
        val doseInput = EditText(ctx).apply { hint = getString(R.string.med_field_dosage_hint); inputType = InputType.TYPE_CLASS_TEXT; setText(item?.dosage ?: "") }
        val notesInput = EditText(ctx).apply { hint = getString(R.string.med_field_notes_hint); inputType = InputType.TYPE_CLASS_TEXT; setText(item?.notes ?: "") }

        // A new item starts with only morning selected; an edited item starts from its stored
        // flags.
        var fMorning = item?.periodMorning ?: true
        var fNoon = item?.periodNoon ?: false
        var fEvening = item?.periodEvening ?: false
        var fNight = item?.periodNight ?: false

        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // chip 标签由 getString 动态取，跟随语言
        val chips = listOf(
            chip(getString(R.string.med_period_morning)) to { fMorning = !fMorning },
            chip(getString(R.string.med_period_noon)) to { fNoon = !fNoon },
            chip(getString(R.string.med_period_evening)) to { fEvening = !fEvening },
            chip(getString(R.string.med_period_night)) to { fNight = !fNight }
        )
        // Each click flips one flag, then repaints all four chips from the current values. This
        // relies on chips being in the same morning, noon, evening, night order that syncChips
        // indexes.
        chips.forEach { (tv, toggle) ->
            tv.setOnClickListener { toggle(); syncChips(fMorning, fNoon, fEvening, fNight, chips, ctx) }
            row.addView(tv)
        }

        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(label(getString(R.string.med_field_name)))
            addView(nameInput)
            addView(label(getString(R.string.med_field_dosage)))
            addView(doseInput)
            addView(label(getString(R.string.med_field_periods)))
            addView(row)
            addView(label(getString(R.string.med_field_notes)))
            addView(notesInput)
        }
        // The chips are painted once before the dialog opens so they show the initial flags.
        syncChips(fMorning, fNoon, fEvening, fNight, chips, ctx)

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(if (item == null) R.string.med_add_title else R.string.med_edit_title)
            .setView(form)
            .setPositiveButton(R.string.common_save, null)
            .setNegativeButton(R.string.common_cancel, null)
            .show()
        // The click is set after show, so the dialog closes only on a save: a blank trimmed name
        // or no selected period shows a toast and keeps the dialog open with its input.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = nameInput.text.toString().trim()
            when {
                name.isEmpty() -> Toast.makeText(ctx, R.string.med_validation_name, Toast.LENGTH_SHORT).show()
                !fMorning && !fNoon && !fEvening && !fNight -> Toast.makeText(ctx, R.string.med_validation_period, Toast.LENGTH_SHORT).show()
                else -> {
                    // Editing keeps the id, days and createdAt. A new item gets a random UUID,
                    // empty days and the current time. All text fields are stored trimmed.
                    val saved = MedicineStore.MedicineItem(item?.id ?: UUID.randomUUID().toString(), name, doseInput.text.toString().trim(), fMorning, fNoon, fEvening, fNight, item?.days ?: "", notesInput.text.toString().trim(), item?.createdAt ?: System.currentTimeMillis())
                    // A null item chooses add; otherwise the existing entry is updated.
                    if (item == null) MedicineStore.addMedicine(saved) else MedicineStore.updateMedicine(saved)
                    renderList()
                    Toast.makeText(ctx, R.string.med_save_success, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Flag i paints chips[i]: selected chips get the filled drawable with white text, and the
     * others get the unselected drawable with gray text.
     */
    private fun syncChips(morning: Boolean, noon: Boolean, evening: Boolean, night: Boolean,
                          chips: List<Pair<TextView, () -> Unit>>, ctx: Context) {
        listOf(morning, noon, evening, night).forEachIndexed { i, sel ->
            chips[i].first.apply {
                setBackgroundResource(if (sel) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_unselected)
                setTextColor(ContextCompat.getColor(ctx, if (sel) R.color.white else R.color.text_gray))
            }
        }
    }

    /**
     * Builds a small gray field caption with 12dp of space above and 4dp below.
     */
    private fun label(text: String) = TextView(requireContext()).apply {
        this.text = text; textSize = 13f
        setTextColor(ContextCompat.getColor(requireContext(), R.color.text_gray))
        setPadding(0, dp(12f).toInt(), 0, dp(4f).toInt())
    }

    /**
     * The 8dp end margin spaces the chips apart inside the horizontal row.
     */
    private fun chip(text: String) = TextView(requireContext()).apply {
        this.text = text; textSize = 13f; gravity = Gravity.CENTER
        setPadding(dp(12f).toInt(), dp(7f).toInt(), dp(12f).toInt(), dp(7f).toInt())
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = dp(8f).toInt() }
    }

    /**
     * Converts dp to pixels as a float, and callers truncate with toInt. For example, 12dp at
     * density 2.0 gives 24f.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
}
