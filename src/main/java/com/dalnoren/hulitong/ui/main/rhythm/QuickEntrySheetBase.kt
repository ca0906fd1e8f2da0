/*
 * Shared base for the quick-entry bottom sheets: a row of seven date chips for the current
 * Monday-start week, a content area the subclass fills, and a save button. onCreateView inflates
 * the subclass layout and binds the shared views by id. onViewCreated builds the week and resets
 * the selection to today before drawing chips and content, and onStart opens the sheet fully
 * expanded. A tap on another chip updates the selection, redraws the chips, calls onDateChanged,
 * then renderContent. Subclasses save against selectedDate and call notifySaved, which posts that
 * date under RESULT_KEY_CHANGED.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.CareFlowStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 快捷录入面板的共同基类。
 *
 * 提供统一的"日期 chip 条 + 内容区 + 保存按钮"结构。子类重写 [layoutResId] 返回各自
 * 的根布局，并实现 [renderContent] 填充自己的内容。
 */
abstract class QuickEntrySheetBase : BottomSheetDialogFragment() {

    /**
     * These are set in onCreateView and onViewCreated; reading them earlier throws.
     */
    protected lateinit var contentContainer: LinearLayout
    protected lateinit var dateChipContainer: LinearLayout
    protected lateinit var weekDates: List<String>

    /**
     * Chip highlighting compares this to the week keys by string equality, so todayKey must yield
     * the same yyyy-MM-dd form.
     */
    protected var selectedDate: String = CareFlowStore.todayKey()
    protected var selectedCalendar: Calendar = Calendar.getInstance()

    protected abstract fun layoutResId(): Int

    protected abstract fun titleRes(): Int

    /** 渲染/重渲染内容区域。日期切换时基类调用一次，初次创建也调一次。 */
    protected abstract fun renderContent()

    /** 保存按钮点击；由各子类实现具体落盘。 */
    protected abstract fun onSaveClicked()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(layoutResId(), container, false)
        // Every subclass layout must contain sheet_content, sheet_date_chips, sheet_title and
        // sheet_save.
        contentContainer = view.findViewById(R.id.sheet_content)
        dateChipContainer = view.findViewById(R.id.sheet_date_chips)
        view.findViewById<TextView>(R.id.sheet_title).setText(titleRes())
        view.findViewById<TextView>(R.id.sheet_save).setOnClickListener { onSaveClicked() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        weekDates = buildWeekDates()
        // Resetting here means a recreated view starts again on today.
        selectedDate = CareFlowStore.todayKey()
        selectedCalendar = Calendar.getInstance()
        renderDateChips()
        renderContent()
    }

    override fun onStart() {
        super.onStart()
        // 展开到全高并跳过折叠态
        val dialog = dialog as? BottomSheetDialog ?: return
        val behavior = dialog.behavior
        // skipCollapsed makes a downward drag hide the sheet rather than stop at the collapsed
        // height.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
    }

    /** 返回本周（周一起算）7 天日期 key 列表。 */
    private fun buildWeekDates(): List<String> {
        val cal = Calendar.getInstance()
        // Setting the first day before DAY_OF_WEEK keeps the jump inside a Monday-start week, so
        // on a Sunday it moves back six days rather than forward one.
        cal.firstDayOfWeek = Calendar.MONDAY
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return (0..6).map { offset ->
            val c = cal.clone() as Calendar
            // Adding to DAY_OF_YEAR carries past a month or year end into the next.
            c.add(Calendar.DAY_OF_YEAR, offset)
            sdf.format(c.time)
        }
    }

    private fun renderDateChips() {
        dateChipContainer.removeAllViews()
        val todayKey = CareFlowStore.todayKey()
        val shortFmt = SimpleDateFormat("M/d", Locale.getDefault())
        weekDates.forEach { dateKey ->
            val isSelected = dateKey == selectedDate
            val chip = TextView(requireContext()).apply {
                // Only today's chip wraps its M/d label in the today format string; other chips
                // show M/d alone, such as "3/7".
                text = if (dateKey == todayKey) {
                    getString(R.string.sheet_quick_entry_today_label_fmt,
                        shortFmt.format(parseDate(dateKey).time))
                } else {
                    shortFmt.format(parseDate(dateKey).time)
                }
                textSize = 12f
                gravity = Gravity.CENTER
                // Zero width with weight 1 shares the row evenly among the seven chips.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = dp(4f).toInt()
                }
                setBackgroundResource(
                    if (isSelected) R.drawable.bg_chip_filter_selected
                    else R.drawable.bg_chip_filter_unselected
                )
                setTextColor(resources.getColor(
                    if (isSelected) R.color.white else R.color.text_gray, null
                ))
                setOnClickListener { selectDate(dateKey) }
            }
            dateChipContainer.addView(chip)
        }
    }

    private fun selectDate(dateKey: String) {
        // Tapping the chip already selected does nothing, so there is no redraw or reload.
        if (dateKey == selectedDate) return
        selectedDate = dateKey
        selectedCalendar = parseDate(dateKey)
        renderDateChips()
        // The selection is already updated here, so an override sees the new date before the
        // content is redrawn.
        onDateChanged()
        renderContent()
    }

    /** 日期切换回调；可由子类重写。 */
    protected open fun onDateChanged() {}

    protected fun parseDate(dateKey: String): Calendar {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        cal.time = sdf.parse(dateKey) ?: cal.time
        // Time fields are zeroed so the result is midnight of that day.
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        return cal
    }

    protected fun notifySaved() {
        // The parent fragment manager's listener registered for RESULT_KEY_CHANGED receives a
        // bundle whose "date" entry is the selected date.
        parentFragmentManager.setFragmentResult(
            RESULT_KEY_CHANGED,
            android.os.Bundle().apply { putString("date", selectedDate) }
        )
    }

    /**
     * For example, at density 2.0, dp(4f) is 8 px; callers truncate the result with toInt().
     */
    protected fun dp(v: Float): Float = v * resources.displayMetrics.density

    fun show(manager: FragmentManager) {
        // The tag is the subclass name, so only one sheet of each kind is shown. A repeat call
        // while it is shown is ignored; showNow adds it at once, so a quick second tap finds it.
        val tag = javaClass.simpleName
        if (manager.findFragmentByTag(tag) != null) return
        showNow(manager, tag)
    }

    companion object {
        const val RESULT_KEY_CHANGED = "quick_entry_changed"
    }
}
