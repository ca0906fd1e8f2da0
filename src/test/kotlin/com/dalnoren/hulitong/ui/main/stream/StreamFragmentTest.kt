/*
 * Checks the stream tab's timeline, which is filled from the record stores. Records appear under
 * day header rows such as 今天 and 昨天. A long press followed by confirming the dialog deletes one
 * record from its store. A filter chip with no matching records shows an empty state that links to
 * the matching record screen. titles() reads only the rows that are laid out, so the expected
 * lists are sized to what fits on screen.
 */
package com.dalnoren.hulitong.ui.main.stream

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.text
import com.dalnoren.hulitong.ui.main.home.AbnormalEventActivity
import com.dalnoren.hulitong.util.CognitiveAssessmentStore
import com.dalnoren.hulitong.util.FallAssessmentStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.VitalsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StreamFragmentTest {

    /**
     * Returns the title of every attached child, header rows included, not of every adapter item.
     * Rows beyond the screen are left out.
     */
    private fun RecyclerView.titles(): List<String> {
        // Lets the pending layout frame run, so the rows are laid out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.stream_event_title).text.toString() }
    }

    @Test
    fun listsARecordUnderItsDayFiltersAndDeletesOnLongPress() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24L * 60 * 60 * 1000
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 135, diastolic = 85))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "glucose", glucose = 6.2f, createdAt = System.currentTimeMillis() - day))
        val tab = StreamFragment()
        val host = hostFragment(tab).get()
        val root = tab.requireView()
        val list = root.findViewById<RecyclerView>(R.id.stream_list)
        // Four rows: each record sits under its own day header, with today's blood pressure first.
        assertEquals(listOf("今天", "血压 135/85 mmHg", "昨天", "血糖 6.2 mmol/L"), list.titles())

        // Child 0 is the 今天 header, so child 1 is the blood pressure row. Once it is deleted, its
        // header goes too, because no record is left for today.
        list.getChildAt(1).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("昨天", "血糖 6.2 mmol/L"), list.titles())
        // The deletion reaches VitalsStore, not just the list.
        assertEquals(listOf("glucose"), VitalsStore.getAllVitals().map { it.type })

        // A filter with no records shows the empty state, whose button opens that record screen.
        val chips = root.findViewById<LinearLayout>(R.id.stream_filter_row)
        (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == "异常" }.performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.stream_empty).visibility)
        val action = root.findViewById<TextView>(R.id.stream_empty_action)
        assertEquals("去记录异常", action.text.toString())
        action.performClick()
        // The empty-state button starts AbnormalEventActivity from the host activity.
        assertEquals(AbnormalEventActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletesOnlyTheLongPressedAssessmentAndShowsNoCheckinTime() {
        val now = System.currentTimeMillis()
        // For it = 6 and 3, fall assessments are dated 6000 and 3000 ms ago, and cognitive ones
        // 6500 and 3500 ms ago. Newest first, that gives fall 3, cognitive 3, fall 6, cognitive 6.
        listOf(6, 3).forEach {
            FallAssessmentStore.saveAssessment(FallAssessmentStore.FallAssessment(checkedIds = emptySet(), totalScore = it, riskLevel = "", createdAt = now - it * 1000))
            CognitiveAssessmentStore.saveAssessment(CognitiveAssessmentStore.CognitiveAssessment(checkedIds = emptySet(), totalScore = it, level = "", createdAt = now - it * 1000 - 500))
        }
        val med = MedicineStore.MedicineItem(name = "阿司匹林", dosage = "1片", periodMorning = true)
        MedicineStore.addMedicine(med)
        // Checks off the morning dose for today. This gives the stream its 已服 row.
        MedicineStore.toggleCheckin(med.id, "早晨")
        val tab = StreamFragment()
        hostFragment(tab)
        val list = tab.requireView().findViewById<RecyclerView>(R.id.stream_list)
        // Only the first three rows fit on the screen: the newest result comes third each time.
        listOf("跌倒风险评估 3 分", "认知评估 3 分").forEach {
            // The check-in row stays second in both rounds. The third row is first fall 3 and
            // then, once that is deleted, cognitive 3.
            assertEquals(listOf("今天", "已服 阿司匹林 1片", it), list.titles())
            // The check-in row shows an empty time text.
            assertEquals("", list.getChildAt(1).text(R.id.stream_event_time))
            list.getChildAt(2).performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // After both deletions, fall 6 moves up to third. Of the cognitive results, only 6 is left
        // in the store, so each long press removed just the one pressed record.
        assertEquals(listOf("今天", "已服 阿司匹林 1片", "跌倒风险评估 6 分"), list.titles())
        assertEquals(listOf(6), CognitiveAssessmentStore.getAllAssessments().map { it.totalScore })
    }
}
