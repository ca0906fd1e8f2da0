/*
 * Screen where the user logs diet, pain and sleep entries and sees a list of recent ones. Four
 * chip groups each allow one selection, and the chosen position is kept in an index field. That
 * field picks the matching string from a parallel label list when the user saves. Each save
 * handler checks its inputs, hands a record to DietStore, shows a toast and rebuilds the recent
 * list. onCreate must bind the views first, because the listeners and the list rendering use the
 * lateinit fields.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.DietStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DietWellnessActivity : AppCompatActivity() {

    private lateinit var etDietContent: EditText
    private lateinit var etDietWater: EditText
    private lateinit var etSleepHours: EditText
    private lateinit var sbPainLevel: SeekBar
    private lateinit var tvPainLevel: TextView
    private lateinit var llRecentContainer: LinearLayout
    private lateinit var tvRecentEmpty: TextView

    /**
     * Lazy, so findViewById runs on first access, which happens in setupChipGroups after
     * setContentView. Position in this list must match position in mealLabels, since one index
     * selects from both.
     */
    private val mealChips: List<TextView> by lazy {
        listOf(
            findViewById(R.id.chip_meal_breakfast),
            findViewById(R.id.chip_meal_lunch),
            findViewById(R.id.chip_meal_dinner),
            findViewById(R.id.chip_meal_snack)
        )
    }

    /**
     * The order must stay in step with mealChips. Index 0 is the breakfast chip and the breakfast
     * label.
     */
    private val mealLabels: List<String> by lazy {
        listOf(
            getString(R.string.diet_meal_breakfast),
            getString(R.string.diet_meal_lunch),
            getString(R.string.diet_meal_dinner),
            getString(R.string.diet_meal_snack)
        )
    }

    private val appetiteChips: List<TextView> by lazy {
        listOf(
            findViewById(R.id.chip_appetite_normal),
            findViewById(R.id.chip_appetite_low),
            findViewById(R.id.chip_appetite_good),
            findViewById(R.id.chip_appetite_refuse)
        )
    }

    private val appetiteLabels: List<String> by lazy {
        listOf(
            getString(R.string.diet_appetite_normal),
            getString(R.string.diet_appetite_low),
            getString(R.string.diet_appetite_good),
            getString(R.string.diet_appetite_refuse)
        )
    }

    /**
     * Six chips, unlike the four in the other groups. painPartLabels must keep the same length and
     * order.
     */
    private val painPartChips: List<TextView> by lazy {
        listOf(
            findViewById(R.id.chip_part_head),
            findViewById(R.id.chip_part_neck),
            findViewById(R.id.chip_part_back),
            findViewById(R.id.chip_part_joint),
            findViewById(R.id.chip_part_abdomen),
            findViewById(R.id.chip_part_other)
        )
    }

    private val painPartLabels: List<String> by lazy {
        listOf(
            getString(R.string.diet_pain_part_head),
            getString(R.string.diet_pain_part_neck),
            getString(R.string.diet_pain_part_back),
            getString(R.string.diet_pain_part_joint),
            getString(R.string.diet_pain_part_abdomen),
            getString(R.string.diet_pain_part_other)
        )
    }

    private val sleepQualityChips: List<TextView> by lazy {
        listOf(
            findViewById(R.id.chip_sleep_good),
            findViewById(R.id.chip_sleep_normal),
            findViewById(R.id.chip_sleep_poor),
            findViewById(R.id.chip_sleep_insomnia)
        )
    }

    private val sleepQualityLabels: List<String> by lazy {
        listOf(
            getString(R.string.diet_sleep_quality_good),
            getString(R.string.diet_sleep_quality_normal),
            getString(R.string.diet_sleep_quality_poor),
            getString(R.string.diet_sleep_quality_insomnia)
        )
    }

    /**
     * Starting selections: meal and appetite begin on their first chip and sleep quality on its
     * second. painPartIndex -1 means no body part is chosen, so onSavePain refuses to save until
     * the user taps one.
     */
    private var mealIndex = 0
    private var appetiteIndex = 0
    private var painPartIndex = -1
    private var sleepQualityIndex = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diet_wellness)
        // This must run before setupSeekBar and renderRecentRecords. Otherwise they would read
        // lateinit fields that are not yet set and throw.
        bindViews()
        setupChipGroups()
        setupSeekBar()
        setupSaveButtons()
        setupBack()
        renderRecentRecords()
    }

    private fun bindViews() {
        etDietContent = findViewById(R.id.et_diet_content)
        etDietWater = findViewById(R.id.et_diet_water)
        etSleepHours = findViewById(R.id.et_sleep_hours)
        sbPainLevel = findViewById(R.id.sb_pain_level)
        tvPainLevel = findViewById(R.id.tv_pain_level)
        llRecentContainer = findViewById(R.id.ll_recent_container)
        tvRecentEmpty = findViewById(R.id.tv_recent_empty)
    }

    private fun setupChipGroups() {
        bindChipGroup(mealChips) { index -> mealIndex = index }
        selectChip(mealChips, mealIndex)

        bindChipGroup(appetiteChips) { index -> appetiteIndex = index }
        selectChip(appetiteChips, appetiteIndex)

        // The pain part group gets no initial selectChip call, so all its chips start unselected,
        // matching painPartIndex -1.
        bindChipGroup(painPartChips) { index -> painPartIndex = index }

        bindChipGroup(sleepQualityChips) { index -> sleepQualityIndex = index }
        selectChip(sleepQualityChips, sleepQualityIndex)
    }

    /**
     * The chips' isSelected flags are the group's visible state. Each click scans for the
     * currently selected chip, swaps the flag to the tapped one, then reports the new position
     * through onSelect.
     */
    private fun bindChipGroup(chips: List<TextView>, onSelect: (Int) -> Unit) {
        chips.forEachIndexed { index, chip ->
            chip.setOnClickListener {
                val currentIndex = chips.indexOfFirst { it.isSelected }
                // Tapping the chip that is already selected does nothing, so a group never returns
                // to having no selection.
                if (currentIndex == index) return@setOnClickListener
                // currentIndex is -1 when nothing is selected yet, as in the pain part group at
                // first. In that case there is nothing to clear.
                if (currentIndex >= 0) chips[currentIndex].isSelected = false
                chip.isSelected = true
                onSelect(index)
            }
        }
    }

    /**
     * A negative index leaves every chip as it is. Index 1 marks only the second chip as selected
     * and clears the rest.
     */
    private fun selectChip(chips: List<TextView>, index: Int) {
        if (index < 0) return
        chips.forEachIndexed { i, chip -> chip.isSelected = i == index }
    }

    private fun setupSeekBar() {
        sbPainLevel.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so changes made from code also refresh the label. The text
                // before any change comes from the layout.
                tvPainLevel.text = getString(R.string.diet_pain_level_format, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun setupSaveButtons() {
        findViewById<Button>(R.id.btn_save_diet).setOnClickListener { onSaveDiet() }
        findViewById<Button>(R.id.btn_save_pain).setOnClickListener { onSavePain() }
        findViewById<Button>(R.id.btn_save_sleep).setOnClickListener { onSaveSleep() }
    }

    private fun setupBack() {
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun onSaveDiet() {
        // getOrNull plus orEmpty turns an out-of-range index into an empty string, which leads to
        // the toast below.
        val meal = mealLabels.getOrNull(mealIndex).orEmpty()
        val appetite = appetiteLabels.getOrNull(appetiteIndex).orEmpty()
        if (meal.isEmpty() || appetite.isEmpty()) {
            Toast.makeText(this, R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        val waterStr = etDietWater.text.toString().trim()
        // Blank or non-numeric input becomes 0: "" gives 0 and "abc" gives 0. Only a parsed
        // negative such as "-5" reaches the invalid-water toast.
        val water = waterStr.toIntOrNull() ?: 0
        if (water < 0) {
            Toast.makeText(this, R.string.diet_water_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // Content may be empty. Only the meal type and appetite are required.
        val content = etDietContent.text.toString().trim()
        DietStore.addDietRecord(
            DietStore.DietRecord(
                mealType = meal,
                appetite = appetite,
                content = content,
                waterMl = water
            )
        )
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        // Only the text fields are cleared. The chip selections carry over to the next entry.
        etDietContent.setText("")
        etDietWater.setText("")
        renderRecentRecords()
    }

    private fun onSavePain() {
        // Returns null while painPartIndex is still -1, which blocks the save.
        val part = painPartLabels.getOrNull(painPartIndex)
        if (part == null) {
            Toast.makeText(this, R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The level is the raw progress, so its range comes from the SeekBar's configured max.
        val level = sbPainLevel.progress
        DietStore.addPainRecord(
            DietStore.PainRecord(level = level, part = part)
        )
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        renderRecentRecords()
    }

    private fun onSaveSleep() {
        val quality = sleepQualityLabels.getOrNull(sleepQualityIndex).orEmpty()
        val hoursStr = etSleepHours.text.toString().trim()
        // Parsed here, but checked only after the quality check.
        val hours = hoursStr.toFloatOrNull()
        if (quality.isEmpty()) {
            Toast.makeText(this, R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The range 0 to 24 is inclusive. "7.5" is accepted, "25" is rejected, and "" parses to
        // null and is rejected.
        if (hours == null || hours < 0f || hours > 24f) {
            Toast.makeText(this, R.string.diet_sleep_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        DietStore.addSleepRecord(
            DietStore.SleepRecord(quality = quality, hours = hours)
        )
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        // Only the hours field is cleared. The quality chip stays selected.
        etSleepHours.setText("")
        renderRecentRecords()
    }

    private fun renderRecentRecords() {
        // Asks DietStore for at most 20 records and shows them in the order returned. The
        // container is emptied first so that repeated calls after each save don't add duplicate
        // rows.
        val records = DietStore.getRecentRecords(20)
        llRecentContainer.removeAllViews()
        if (records.isEmpty()) {
            tvRecentEmpty.visibility = View.VISIBLE
            llRecentContainer.visibility = View.GONE
            return
        }
        tvRecentEmpty.visibility = View.GONE
        llRecentContainer.visibility = View.VISIBLE
        // createdAt is read as epoch milliseconds through Date(Long). For example, 3:05 pm on 9
        // March shows as "03-09 15:05".
        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        records.forEachIndexed { index, record ->
            val item = layoutInflater.inflate(R.layout.item_diet_recent, llRecentContainer, false)
            item.findViewById<TextView>(R.id.tv_recent_title).text = record.title
            item.findViewById<TextView>(R.id.tv_recent_subtitle).text = record.subtitle
            item.findViewById<TextView>(R.id.tv_recent_time).text = sdf.format(Date(record.createdAt))
            // 除最后一条外，其余条目使用卡片背景
            if (index < records.size - 1) {
                item.setBackgroundResource(R.drawable.bg_card)
            }
            llRecentContainer.addView(item)
        }
    }
}
