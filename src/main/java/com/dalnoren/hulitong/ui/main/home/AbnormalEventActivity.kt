/*
 * Records one abnormal care event from two chip groups (type and status) plus a description and an
 * optional follow-up, then saves it to AbnormalEventStore. Each chip group keeps its own selection
 * inside bindChipGroup and reports the chosen label through a callback into selectedEventType or
 * selectedStatus. onSave checks the description first and then the type, builds the record, shows
 * a toast and closes. A stats line shows the store's total and pending counts and is refreshed on
 * create and after saving.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AbnormalEventStore

class AbnormalEventActivity : AppCompatActivity() {

    private lateinit var etDesc: EditText
    private lateinit var etFollowup: EditText
    private lateinit var tvStats: TextView

    /**
     * Both stay null until a chip is tapped; a null type blocks saving, while a null status falls
     * back to the attention string resource in onSave.
     */
    private var selectedEventType: String? = null
    private var selectedStatus: String? = null

    /**
     * Each pair maps a chip view id to the label stored as the record's type; the label, not the
     * view id, is what reaches the store.
     */
    private val eventChips = listOf(
        R.id.abnormal_chip_fall to "跌倒",
        R.id.abnormal_chip_choking to "呛咳",
        R.id.abnormal_chip_wandering to "走失倾向",
        R.id.abnormal_chip_emotion to "情绪激动",
        R.id.abnormal_chip_drug to "用药异常",
        R.id.abnormal_chip_other to "其他",
    )

    private val statusChips = listOf(
        R.id.abnormal_status_attention to "关注",
        R.id.abnormal_status_follow to "需跟进",
        R.id.abnormal_status_done to "已处理",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_abnormal_event)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        etDesc = findViewById(R.id.et_desc)
        etFollowup = findViewById(R.id.et_followup)
        tvStats = findViewById(R.id.tv_stats)

        bindChipGroup(eventChips) { selectedEventType = it }
        bindChipGroup(statusChips) { selectedStatus = it }

        findViewById<Button>(R.id.btn_save).setOnClickListener { onSave() }
        updateStats()
    }

    /**
     * Keeps a single-choice selection per group in selectedIndex, which the click listeners
     * capture and share; -1 means nothing is selected yet.
     */
    private fun bindChipGroup(chips: List<Pair<Int, String>>, onSelected: (String) -> Unit) {
        val bgSelected = R.drawable.bg_records_chip_selected
        val bgUnselected = R.drawable.bg_records_chip_unselected
        val colorWhite = ContextCompat.getColor(this, R.color.white)
        val colorDark = ContextCompat.getColor(this, R.color.text_dark)

        val views = chips.map { findViewById<TextView>(it.first) }
        var selectedIndex = -1

        views.forEachIndexed { index, tv ->
            tv.setOnClickListener {
                // Tapping the already selected chip does nothing, so once a chip is chosen the
                // group cannot return to no selection.
                if (index == selectedIndex) return@setOnClickListener
                // Example: chip 2 is selected and chip 4 is tapped; chip 2 gets the unselected
                // background and dark text, chip 4 turns selected with white text, selectedIndex
                // becomes 4 and chip 4's label is reported.
                if (selectedIndex >= 0) {
                    val prev = views[selectedIndex]
                    prev.setBackgroundResource(bgUnselected)
                    prev.setTextColor(colorDark)
                }
                tv.setBackgroundResource(bgSelected)
                tv.setTextColor(colorWhite)
                selectedIndex = index
                onSelected(chips[index].second)
            }
        }
    }

    private fun onSave() {
        // Because the text is trimmed, input made only of spaces counts as blank and is rejected.
        val desc = etDesc.text.toString().trim()
        if (desc.isBlank()) {
            Toast.makeText(this, R.string.abnormal_toast_desc_required, Toast.LENGTH_SHORT).show()
            etDesc.requestFocus()
            return
        }
        // If no event type chip is chosen, nothing is saved and the screen stays open with a toast.
        val eventType = selectedEventType ?: run {
            Toast.makeText(this, R.string.abnormal_toast_type_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Unlike the hardcoded chip labels, the default status text is read from a string
        // resource.
        val status = selectedStatus ?: getString(R.string.abnormal_status_attention)
        val followup = etFollowup.text.toString().trim()

        AbnormalEventStore.addRecord(
            AbnormalEventStore.AbnormalEventRecord(
                type = eventType,
                status = status,
                desc = desc,
                followup = followup,
            ),
        )

        Toast.makeText(this, R.string.abnormal_toast_saved, Toast.LENGTH_SHORT).show()
        // Runs just before finish, so the refreshed count is set immediately before the screen
        // closes.
        updateStats()
        finish()
    }

    private fun updateStats() {
        tvStats.text = getString(
            R.string.abnormal_stats,
            AbnormalEventStore.getCount(),
            AbnormalEventStore.getPendingCount(),
        )
    }
}
