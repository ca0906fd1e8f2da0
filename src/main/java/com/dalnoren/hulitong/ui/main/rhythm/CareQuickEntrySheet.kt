/*
 * Builds a bottom sheet listing each care flow from the catalog as a bold heading above a column
 * of check boxes. Each flow item gets one box, ticked from the flow's stored state for the
 * selected date. The base class calls renderContent on first display and after each date change.
 * Boxes are kept per flow id so onSaveClicked can write every box's state back, post the change
 * and close the sheet.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.CareFlowCatalog
import com.dalnoren.hulitong.util.CareFlowStore

/**
 * 护理流程快捷录入 BottomSheet。每个流程一个分组，分组下是 checkbox 列表。
 */
class CareQuickEntrySheet : QuickEntrySheetBase() {

    /**
     * Flow id to its boxes in item order; a box's index in the list is the item index handed to
     * toggleCheck, so the order must follow itemResList.
     */
    private val checkBoxes = mutableMapOf<String, MutableList<CheckBox>>()

    override fun layoutResId(): Int = R.layout.sheet_care_quick_entry
    override fun titleRes(): Int = R.string.sheet_quick_entry_title_care

    override fun renderContent() {
        // Clearing both first stops a re-render after a date switch from stacking old views or
        // saving boxes from the previous date.
        contentContainer.removeAllViews()
        checkBoxes.clear()

        CareFlowCatalog.flowDefs.forEach { def ->
            val state = CareFlowStore.getState(def.flowId, selectedDate)

            // 大类标题
            val header = TextView(requireContext()).apply {
                text = getString(def.titleRes)
                textSize = 14f
                setTextColor(resources.getColor(R.color.text_dark, null))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(dp(2f).toInt(), dp(14f).toInt(), dp(2f).toInt(), dp(4f).toInt())
            }
            contentContainer.addView(header)

            // 条目 checkbox 列表
            val col = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
            val list = mutableListOf<CheckBox>()
            def.itemResList.forEachIndexed { idx, itemRes ->
                val cb = CheckBox(requireContext()).apply {
                    text = getString(itemRes)
                    textSize = 13f
                    setTextColor(resources.getColor(R.color.text_gray, null))
                    // A box is ticked when the stored state for this date lists its index; for
                    // example, checkedIndices {0, 2} ticks the first and third boxes.
                    isChecked = state.checkedIndices.contains(idx)
                    setPadding(dp(4f).toInt(), dp(6f).toInt(), dp(4f).toInt(), dp(6f).toInt())
                }
                list.add(cb)
                col.addView(cb)
            }
            checkBoxes[def.flowId] = list
            contentContainer.addView(col)
        }
    }

    override fun onSaveClicked() {
        // 对每个 flow 的每个 checkbox 都按当前勾选状态调用 toggleCheck
        checkBoxes.forEach { (flowId, list) ->
            list.forEachIndexed { idx, cb ->
                CareFlowStore.toggleCheck(flowId, idx, cb.isChecked, selectedDate)
            }
        }
        notifySaved()
        dismissAllowingStateLoss()
    }
}
