/*
 * Hosts RhythmFragment and checks its weekly views: week navigation, the care heat grid, the
 * medicine check-in matrix, the vitals spark, the water buttons and the family ranking.
 * Quick-entry sheets are found by tag as QuickEntrySheetBase children of the fragment; their
 * CheckBoxes are collected by walking the content view, then ticked and saved. Grid cells are read
 * at today's column, so the assertions follow whatever day the tests run on. refreshData() is
 * called directly after a store is changed from outside the fragment.
 */
package com.dalnoren.hulitong.ui.main.rhythm

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.ui.main.home.MedicationActivity
import com.dalnoren.hulitong.ui.main.home.VitalsRecordActivity
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.CompanionRecord
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.MMKVStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.VitalsStore
import com.dalnoren.hulitong.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RhythmFragmentTest {

    private val fragment = RhythmFragment()
    /**
     * The fragment is hosted when the test class is built, so each test starts on a fresh
     * instance.
     */
    private val activity = hostFragment(fragment).get()
    private val root get() = fragment.requireView()
    /** Column of today in a Monday-first week; the grids put a title cell before it. */
    private val todayCol = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7

    private fun click(id: Int) { root.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
    private fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
    /**
     * Takes row number row of the grid body, then cell 1 + todayCol, because cell 0 holds the row
     * title.
     */
    private fun gridCell(bodyId: Int, row: Int) =
        ((root.findViewById<LinearLayout>(bodyId).getChildAt(row) as ViewGroup).getChildAt(1 + todayCol) as TextView).text.toString()
    private fun sheetBoxes(tag: String): List<CheckBox> {
        val sheet = fragment.childFragmentManager.findFragmentByTag(tag) as QuickEntrySheetBase
        val out = mutableListOf<CheckBox>()
        // Depth-first, so the boxes come back in the order they appear in the sheet.
        fun walk(v: View) { if (v is CheckBox) out += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(sheet.requireView().findViewById(R.id.sheet_content))
        return out
    }
    /**
     * Presses the sheet's save button and idles so the save and the following refresh have run.
     */
    private fun saveSheet(tag: String) {
        (fragment.childFragmentManager.findFragmentByTag(tag) as QuickEntrySheetBase)
            .requireView().findViewById<View>(R.id.sheet_save).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun weekNavigationStopsFourWeeksBackAndReturns() {
        val thisWeek = text(R.id.rhythm_week_label)
        // On the current week, the button that jumps back to this week is hidden.
        assertEquals(View.GONE, root.findViewById<View>(R.id.rhythm_week_this).visibility)
        // Five presses give only four distinct labels with the last two equal: paging back stops
        // at four weeks, and the fifth press changes nothing.
        val labels = (1..5).map { click(R.id.rhythm_week_prev); text(R.id.rhythm_week_label) }
        assertEquals(4, labels.distinct().size)
        assertEquals(labels[3], labels[4])
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.rhythm_week_this).visibility)
        // Jumping back restores the starting label, and next then moves on to a different week.
        click(R.id.rhythm_week_this)
        assertEquals(thisWeek, text(R.id.rhythm_week_label))
        click(R.id.rhythm_week_next)
        assertNotEquals(thisWeek, text(R.id.rhythm_week_label))
    }

    @Test
    fun quickEntryTicksCareItemIntoHeatGrid() {
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.rhythm_heat_empty).visibility)
        click(R.id.rhythm_heat_record)
        val boxes = sheetBoxes("CareQuickEntrySheet")
        // The first two care items are stored as indices 0 and 1 of the morning flow and show as
        // 2/6 in row 0.
        boxes[0].isChecked = true
        boxes[1].isChecked = true
        saveSheet("CareQuickEntrySheet")
        assertEquals(setOf(0, 1), CareFlowStore.getTodayState("morning").checkedIndices)
        assertEquals("2/6", gridCell(R.id.rhythm_heat_body, 0))
        assertEquals(View.GONE, root.findViewById<View>(R.id.rhythm_heat_empty).visibility)
    }

    @Test
    fun checkinSheetRecordsTheDay() {
        // With no medicine the record button only toasts, and the add button opens
        // MedicationActivity.
        click(R.id.rhythm_matrix_record)
        assertEquals(fragment.getString(R.string.rhythm_matrix_no_medicine_toast), ShadowToast.getTextOfLatestToast())
        click(R.id.rhythm_matrix_add)
        assertEquals(MedicationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val med = MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true)
        MedicineStore.addMedicine(med)
        fragment.refreshData()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.rhythm_matrix_add).visibility)
        click(R.id.rhythm_matrix_record)
        // The single box is the medicine's morning dose.
        sheetBoxes("MedCheckinSheet").single().isChecked = true
        saveSheet("MedCheckinSheet")
        assertTrue(MedicineStore.isPeriodChecked(med.id, "早晨"))
        assertEquals("1", gridCell(R.id.rhythm_matrix_body, 0))
        // Compliance spreads over the days so far, one dose a day with only today ticked: on
        // Wednesday, column 2, that is 100 / 3 = 33 in integer division.
        assertEquals(fragment.getString(R.string.rhythm_matrix_compliance_fmt, 100 / (todayCol + 1)), text(R.id.rhythm_matrix_compliance))

        // Saving again unchanged must not flip the stored check-in.
        click(R.id.rhythm_matrix_record)
        // The sheet reopens with the box already ticked, matching the store.
        assertTrue(sheetBoxes("MedCheckinSheet").single().isChecked)
        saveSheet("MedCheckinSheet")
        assertTrue(MedicineStore.isPeriodChecked(med.id, "早晨"))
    }

    @Test
    fun vitalsSparkShowsTheWeekAndOpensRecords() {
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.rhythm_vitals_empty).visibility)
        // One bp record shows the spark and the latest reading, passed as strings; the glucose
        // chip then shows the empty view.
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 132, diastolic = 84))
        fragment.refreshData()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.rhythm_vitals_spark).visibility)
        assertEquals(fragment.getString(R.string.rhythm_vitals_bp_latest_fmt, "132", "84"), text(R.id.rhythm_vitals_latest))
        click(R.id.rhythm_vitals_chip_glucose)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.rhythm_vitals_empty).visibility)
        click(R.id.rhythm_vitals_view_all)
        assertEquals(VitalsRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun waterButtonsMoveTodayAndFamilyTopThree() {
        // Water logged yesterday is filed under yesterday; today starts from nothing.
        val yesterday = MedicineStore.getDateKey(-1)
        // Seeding yesterday's date with 900 ml means the first 200 ml starts a new day at 200
        // rather than 1100, while 900 stays filed under yesterday; the goal shown is 1500.
        MMKVStore.putString("water_intake_date", yesterday)
        MMKVStore.putInt("water_intake_total", 900)
        click(R.id.rhythm_water_add200)
        assertEquals(fragment.getString(R.string.rhythm_water_today_fmt, 200, 1500), text(R.id.rhythm_water_today))
        assertEquals(900, WaterIntakeStore.getMlForDates(listOf(yesterday))[yesterday])
        // 200 + 500 gives 700, and reset brings today back to 0.
        click(R.id.rhythm_water_add500)
        assertEquals(fragment.getString(R.string.rhythm_water_today_fmt, 700, 1500), text(R.id.rhythm_water_today))
        click(R.id.rhythm_water_reset)
        assertEquals(fragment.getString(R.string.rhythm_water_today_fmt, 0, 1500), text(R.id.rhythm_water_today))

        val today = CareFlowStore.todayKey()
        // Record r2's name is counted under the part before the full-width semicolon, so 女儿 has 2
        // records and heads the list; four names exist but only three rows show.
        listOf("女儿", "儿子", "女儿；视频问候", "孙子", "老伴").forEachIndexed { i, who ->
            CompanionRecordStore.add(CompanionRecord("r$i", today, "chat", 10, "平静", "舒心", who, 0L, 0L))
        }
        fragment.refreshData()
        val list = root.findViewById<LinearLayout>(R.id.rhythm_family_rank_list)
        assertEquals(3, list.childCount)
        assertEquals(fragment.getString(R.string.rhythm_family_rank_fmt, "女儿", 2),
            ((list.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString())
    }
}
