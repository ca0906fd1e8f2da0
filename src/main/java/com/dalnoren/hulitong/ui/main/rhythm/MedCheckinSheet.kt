/*
 * Builds a bottom sheet of medicines grouped by time period, with one check box per medicine and
 * period, ticked from the check-ins recorded for the selected date. Boxes are keyed by the store's
 * slot key. On save, each key is split at the first '|' back into medicine id and period, and
 * toggleCheckinOnDate runs only where a box differs from the record. With no medicines the sheet
 * shows a notice instead, and saving then only shows a toast.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.MedicineStore

/**
 * 用药打卡快捷录入 BottomSheet。按时段分组展示药品 + checkbox。
 * 保存时只对勾选状态与已记录状态不一致的项切换打卡。
 */
class MedCheckinSheet : QuickEntrySheetBase() {

    /** medId|period -> checkBox，保存时按 key 映射回 medId+period。 */
    private val checkBoxes = mutableMapOf<String, CheckBox>()

    override fun layoutResId(): Int = R.layout.sheet_med_checkin
    override fun titleRes(): Int = R.string.sheet_quick_entry_title_med

    override fun renderContent() {
        contentContainer.removeAllViews()
        checkBoxes.clear()

        val meds = MedicineStore.getMedicineList()
        // Returning here leaves checkBoxes empty, which is the case onSaveClicked checks for.
        if (meds.isEmpty()) {
            val empty = TextView(requireContext()).apply {
                setText(R.string.sheet_quick_entry_no_meds)
                textSize = 13f
                gravity = android.view.Gravity.CENTER
                setTextColor(resources.getColor(R.color.text_secondary, null))
                setPadding(dp(8f).toInt(), dp(32f).toInt(), dp(8f).toInt(), dp(32f).toInt())
            }
            contentContainer.addView(empty)
            return
        }

        // Groups follow the order of PERIODS; a medicine listed under several periods gets one box
        // in each group, and a period with no medicine gets no heading.
        MedicineStore.PERIODS.forEach { period ->
            val medsInPeriod = meds.filter { it.periods().contains(period) }
            if (medsInPeriod.isEmpty()) return@forEach

            val header = TextView(requireContext()).apply {
                text = period
                textSize = 14f
                setTextColor(resources.getColor(R.color.text_dark, null))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(dp(2f).toInt(), dp(14f).toInt(), dp(2f).toInt(), dp(4f).toInt())
            }
            contentContainer.addView(header)

            val col = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
            medsInPeriod.forEach { med ->
                val cb = CheckBox(requireContext()).apply {
                    // For example, a blank dosage shows just the name, otherwise "name · dosage".
                    text = if (med.dosage.isBlank()) med.name else "${med.name} · ${med.dosage}"
                    textSize = 13f
                    setTextColor(resources.getColor(R.color.text_gray, null))
                    isChecked = MedicineStore.isPeriodCheckedOnDate(selectedDate, med.id, period)
                    setPadding(dp(4f).toInt(), dp(6f).toInt(), dp(4f).toInt(), dp(6f).toInt())
                }
                // onSaveClicked splits this key at its first '|' to recover the medicine id and
                // period.
                checkBoxes[MedicineStore.slotKey(med.id, period)] = cb
                col.addView(cb)
            }
            contentContainer.addView(col)
        }
    }

    override fun onSaveClicked() {
        if (checkBoxes.isEmpty()) {
            Toast.makeText(
                requireContext(),
                R.string.sheet_quick_entry_no_meds,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        checkBoxes.forEach { (key, cb) ->
            val sep = key.indexOf('|')
            // Keys with no '|', a leading '|' or a trailing '|' are skipped, as they cannot yield
            // both an id and a period; "a|morning" gives sep 1, id "a", period "morning".
            if (sep <= 0 || sep == key.length - 1) return@forEach
            val medId = key.substring(0, sep)
            val period = key.substring(sep + 1)
            val existing = MedicineStore.isPeriodCheckedOnDate(selectedDate, medId, period)
            // Toggling only on mismatch: ticked but not recorded gives one toggle, while ticked
            // and recorded gives none.
            if (existing != cb.isChecked) {
                MedicineStore.toggleCheckinOnDate(selectedDate, medId, period)
            }
        }
        notifySaved()
        dismissAllowingStateLoss()
    }
}
