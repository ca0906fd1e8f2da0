/*
 * Lets the user enter a care item name, pick one of three periods with chip-style TextViews, add
 * the item to CarePlanStore, and see every stored item as a row that can be deleted.
 * selectedPeriodIndex is the state shared by the chips and periodLabels: a tap changes it, and
 * onAdd reads it to choose the period text. renderItems rebuilds the whole list from the store at
 * start, after each add and after each delete. bindViews must run before renderItems because the
 * views are lateinit fields.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.CarePlanStore

/**
 * 护理计划页：
 *  - 顶部表单: 项目名称 EditText + 时间段 Chip 三选一 (早 / 中 / 晚)
 *  - 加入按钮
 *  - 已添加列表 (CarePlanStore 当前所有 item, 可逐条删除)
 */
class CarePlanActivity : AppCompatActivity() {

    // Chip 列表顺序与 periodLabels 对齐
    private val periodLabels: List<String> by lazy {
        // The period saved with each item is this display text itself, so stored items keep the
        // label wording in use when they were added.
        listOf(
            getString(R.string.care_plan_period_morning),
            getString(R.string.care_plan_period_daytime),
            getString(R.string.care_plan_period_evening)
        )
    }

    /**
     * This is lazy, so it is first read in setupPeriodChips after setContentView; it must not be
     * read before the layout is set.
     */
    private val periodChips: List<TextView> by lazy {
        listOf(
            findViewById(R.id.chip_period_morning),
            findViewById(R.id.chip_period_daytime),
            findViewById(R.id.chip_period_evening)
        )
    }

    // 当前选中的时间段下标, 默认早
    private var selectedPeriodIndex = 0

    private lateinit var etCareName: EditText
    private lateinit var llCareContainer: LinearLayout
    private lateinit var llCareEmpty: LinearLayout
    private lateinit var tvAddedTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_plan)

        // bindViews comes first because renderItems reads lateinit fields, which throw if read
        // before assignment.
        bindViews()
        setupPeriodChips()
        setupAddButton()
        setupBack()

        renderItems()
    }

    private fun bindViews() {
        etCareName = findViewById(R.id.et_care_name)
        llCareContainer = findViewById(R.id.ll_care_container)
        llCareEmpty = findViewById(R.id.ll_care_empty)
        tvAddedTitle = findViewById(R.id.tv_added_title)
    }

    private fun setupPeriodChips() {
        // The default chip is painted before the listeners are attached, so the screen opens with
        // the morning chip selected.
        selectPeriodChip(selectedPeriodIndex)
        periodChips.forEachIndexed { idx, chip ->
            chip.setOnClickListener {
                // Tapping the chip that is already selected does nothing.
                if (idx == selectedPeriodIndex) return@setOnClickListener
                selectedPeriodIndex = idx
                selectPeriodChip(idx)
            }
        }
    }

    private fun selectPeriodChip(index: Int) {
        // Exactly one chip gets the selected look when index is 0 to 2; any other index leaves all
        // three unselected.
        periodChips.forEachIndexed { idx, chip ->
            applyChipState(chip, idx == index)
        }
    }

    private fun applyChipState(chip: TextView, selected: Boolean) {
        chip.setBackgroundResource(
            if (selected) R.drawable.bg_records_chip_selected
            else R.drawable.bg_records_chip_unselected
        )
        chip.setTextColor(
            ContextCompat.getColor(
                this,
                if (selected) R.color.white else R.color.text_dark
            )
        )
        chip.isSelected = selected
    }

    private fun setupAddButton() {
        findViewById<Button>(R.id.btn_add_care).setOnClickListener {
            onAdd()
        }
    }

    private fun setupBack() {
        // 顶部箭头回到上一页
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun onAdd() {
        val name = etCareName.text.toString().trim()
        // A name of only spaces becomes empty after trim and is rejected here.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.care_plan_name_empty, Toast.LENGTH_SHORT).show()
            return
        }

        // The chips only set indices 0 to 2, matching the three labels, so this lookup finds a
        // period.
        val period = periodLabels.getOrNull(selectedPeriodIndex) ?: return
        CarePlanStore.addItem(
            CarePlanStore.CareItem(
                name = name,
                period = period
            )
        )

        Toast.makeText(
            this,
            getString(R.string.care_plan_add_success, name),
            Toast.LENGTH_SHORT
        ).show()

        // 清空输入框
        etCareName.setText("")
        // Re-rendering shows the new row and updates the count in the title.
        renderItems()
    }

    /**
     * 重渲染已添加列表。每行: 项目名称 + 时间段 + 删除按钮。
     * 列表为空则显示 ll_care_empty 占位。
     */
    private fun renderItems() {
        // Each call discards all rows and inflates one per stored item.
        val items = CarePlanStore.getAllItems()
        llCareContainer.removeAllViews()

        // 更新"已添加(N)"标题的数量
        tvAddedTitle.text = getString(R.string.care_plan_added_title, items.size)

        // The title has already been set to the size, so an empty list shows a count of 0 along
        // with the placeholder.
        if (items.isEmpty()) {
            llCareContainer.visibility = View.GONE
            llCareEmpty.visibility = View.VISIBLE
            return
        }

        llCareContainer.visibility = View.VISIBLE
        llCareEmpty.visibility = View.GONE

        val inflater = layoutInflater
        items.forEach { item ->
            val row = inflater.inflate(R.layout.item_care_plan, llCareContainer, false)
            val tvName = row.findViewById<TextView>(R.id.tv_care_name)
            val tvPeriod = row.findViewById<TextView>(R.id.tv_care_period)
            val tvDelete = row.findViewById<TextView>(R.id.tv_care_delete)

            tvName.text = item.name
            tvPeriod.text = item.period
            tvDelete.setOnClickListener {
                // Each row's listener holds its own item.id; re-rendering after the delete
                // rebuilds the list without that row.
                CarePlanStore.deleteItem(item.id)
                renderItems()   // 删除后立即重渲染
            }
            llCareContainer.addView(row)
        }
    }
}
