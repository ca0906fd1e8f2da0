/*
 * Lets a caregiver write a shift handover note and shows the notes that HandoverStore returns
 * below the form. onCreate binds the views, wires the back and save buttons, then draws the
 * history once. onSave checks the required key-points field, adds a HandoverStore.HandoverRecord,
 * clears the inputs and draws the history again. renderHistory rebuilds every row in code on each
 * call, so after a save the list includes the new record.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.HandoverStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 班次交接 Activity
 *
 * 三块主要区域：
 * 1. 顶部"新增交接记录"区：姓名（可选）+ 本班要点（必填）+ 下一班待跟进（可选）+ 保存按钮
 * 2. 保存后清空输入框
 * 3. 底部"历史交接"区：展示 HandoverStore 中的全部记录
 */
class HandoverActivity : AppCompatActivity() {

    private lateinit var etCaregiverName: EditText
    private lateinit var etKeyPoints: EditText
    private lateinit var etFollowup: EditText
    private lateinit var llHandoverContainer: LinearLayout
    private lateinit var llHandoverEmpty: LinearLayout

    private lateinit var tvHistoryTitle: TextView

    /**
     * Formats each record's createdAt, which Date reads as epoch milliseconds, to the minute in
     * the device locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_handover)

        // bindViews must run before renderHistory and before any save click, because both read the
        // lateinit fields it assigns.
        bindViews()
        setupBack()
        setupSaveButton()
        renderHistory()
    }

    private fun bindViews() {
        etCaregiverName = findViewById(R.id.et_caregiver_name)
        etKeyPoints = findViewById(R.id.et_key_points)
        etFollowup = findViewById(R.id.et_followup)
        llHandoverContainer = findViewById(R.id.ll_handover_container)
        llHandoverEmpty = findViewById(R.id.ll_handover_empty)
        tvHistoryTitle = findViewById(R.id.tv_history_title)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupSaveButton() {
        findViewById<Button>(R.id.btn_save_handover).setOnClickListener {
            onSave()
        }
    }

    private fun onSave() {
        // Only the key points are required. Because the text is trimmed, input of only spaces
        // counts as empty: it shows a toast and moves focus back to the field.
        val keyPoints = etKeyPoints.text.toString().trim()
        if (keyPoints.isEmpty()) {
            Toast.makeText(this, R.string.handover_key_points_required, Toast.LENGTH_SHORT).show()
            etKeyPoints.requestFocus()
            return
        }

        // The name and follow-up are stored trimmed and may be empty strings. renderHistory shows
        // blank values differently.
        val record = HandoverStore.HandoverRecord(
            caregiverName = etCaregiverName.text.toString().trim(),
            keyPoints = keyPoints,
            followup = etFollowup.text.toString().trim()
        )
        HandoverStore.addRecord(record)

        Toast.makeText(this, R.string.handover_save_success, Toast.LENGTH_SHORT).show()

        // The fields are cleared only after the record has been built from them and added. The
        // renderHistory call that follows then shows the new entry.
        etCaregiverName.setText("")
        etKeyPoints.setText("")
        etFollowup.setText("")

        renderHistory()
    }

    private fun renderHistory() {
        val records = HandoverStore.getAllRecords()
        // The old rows are removed first. Without this, each save would add a second copy of the
        // whole history.
        llHandoverContainer.removeAllViews()

        // The title string takes the record count as its format argument; for example, three
        // records fill it with 3. The title is set before the empty check, so it shows 0 when
        // there are none.
        tvHistoryTitle.text = getString(R.string.handover_history_title, records.size)

        // With no records, the list container is hidden and the empty-state view is shown instead.
        if (records.isEmpty()) {
            llHandoverContainer.visibility = View.GONE
            llHandoverEmpty.visibility = View.VISIBLE
            return
        }

        llHandoverContainer.visibility = View.VISIBLE
        llHandoverEmpty.visibility = View.GONE

        for (record in records) {
            // 每条记录：姓名 + 时间（一行） + 要点 + 待跟进 + 分隔线
            val rowWrapper = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // The padding and margins in these rows are raw pixel values, not scaled for
                // screen density.
                setPadding(8, 12, 8, 12)
            }

            // 第一行：姓名（可选）+ 时间
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            val tvName = TextView(this).apply {
                // A width of zero with weight 1 lets the name take all the space the time text
                // leaves, which pushes the time to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@HandoverActivity, R.color.text_dark))
                // When there is a name, the （可选） text is removed from the label, and the label is
                // joined to the name with a full-width colon. When the name is blank, the
                // unchanged label is shown in its place.
                text = if (record.caregiverName.isNotBlank()) {
                    "${getString(R.string.handover_caregiver_label).replace("（可选）", "").trim()}：${record.caregiverName}"
                } else {
                    getString(R.string.handover_caregiver_label)
                }
            }
            val tvTime = TextView(this).apply {
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@HandoverActivity, R.color.text_gray))
                text = dateFormat.format(Date(record.createdAt))
            }
            header.addView(tvName)
            header.addView(tvTime)
            rowWrapper.addView(header)

            // 本班要点
            val tvPoints = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 6
                }
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@HandoverActivity, R.color.text_dark))
                text = "本班要点：${record.keyPoints}"
            }
            rowWrapper.addView(tvPoints)

            // 下一班待跟进（若有）
            if (record.followup.isNotBlank()) {
                val tvFollowup = TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = 4
                    }
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(this@HandoverActivity, R.color.text_gray))
                    text = "下一班待跟进：${record.followup}"
                }
                rowWrapper.addView(tvFollowup)
            }

            // 分隔线（每条记录后一条细线）
            val divider = View(this).apply {
                // A view one pixel high, filled with the divider colour, closes each record. It
                // sits inside the row, so the last record also ends with a divider.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
                ).apply {
                    topMargin = 12
                }
                setBackgroundColor(ContextCompat.getColor(this@HandoverActivity, R.color.hairline_divider))
            }
            rowWrapper.addView(divider)

            llHandoverContainer.addView(rowWrapper)
        }
    }
}
