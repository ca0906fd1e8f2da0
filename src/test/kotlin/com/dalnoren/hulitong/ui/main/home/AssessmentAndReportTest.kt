/*
 * Checks the cognitive and fall assessment screens, and the copy and date-range behaviour of the
 * medical summary and weekly report. tick clicks question rows by index, so clicking the same
 * index twice unticks that row. resultDialog takes the latest dialog as an AlertDialog. The
 * assessment tests follow the live score, the saved result, the result dialog and what survives a
 * recreate. The report tests compare the shown text with the clipboard, or with records placed on
 * either side of the report's first midnight.
 */
package com.dalnoren.hulitong.ui.main.home

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AbnormalEventStore
import com.dalnoren.hulitong.util.CognitiveAssessmentStore
import com.dalnoren.hulitong.util.FallAssessmentStore
import com.dalnoren.hulitong.util.ObservationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class AssessmentAndReportTest {

    /**
     * Rows are clicked in the given order, and a repeated index toggles that row back off.
     */
    private fun tick(a: Activity, vararg rows: Int) {
        val container = a.findViewById<LinearLayout>(R.id.ll_questions_container)
        rows.forEach { container.getChildAt(it).performClick() }
    }

    private fun resultDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun cognitiveAssessmentScoresSavesAndRestoresTheTicks() {
        val a = Robolectric.buildActivity(CognitiveAssessmentActivity::class.java).setup().get()
        assertEquals(8, a.findViewById<LinearLayout>(R.id.ll_questions_container).childCount)
        // Rows 0, 5 and then row 2 twice leave rows 0 and 5 ticked, so the live score is 2.
        tick(a, 0, 2, 5, 2)
        assertEquals("2", a.findViewById<TextView>(R.id.tv_score).text.toString())
        // Adding row 6 makes three ticks, which the badge shows as 轻度下降 before anything is
        // submitted.
        tick(a, 6)
        assertEquals("轻度下降", a.findViewById<TextView>(R.id.tv_level_badge).text.toString())

        a.findViewById<TextView>(R.id.btn_submit).performClick()
        val saved = CognitiveAssessmentStore.getLatestAssessment()!!
        // Saved ids are 1-based: rows 0, 5 and 6 are stored as 1, 6 and 7. The total equals the
        // number of ticks.
        assertEquals(Triple(setOf(1, 6, 7), 3, "轻度下降"), Triple(saved.checkedIds, saved.totalScore, saved.level))
        // Idling lets any work queued by the submit run before the dialog's message is read.
        ShadowLooper.idleMainLooper()
        assertEquals("勾选 3 项：轻度下降", resultDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(a.getString(R.string.cognitive_suggestion_mild), a.findViewById<TextView>(R.id.tv_saved_suggestion).text.toString())

        val again = Robolectric.buildActivity(CognitiveAssessmentActivity::class.java).setup().get()
        val rows = again.findViewById<LinearLayout>(R.id.ll_questions_container)
        // A new screen restores the saved ids as selected rows 0, 5 and 6, and recomputes the
        // score as 3.
        assertEquals(listOf(true, false, false, false, false, true, true, false),
            (0 until 8).map { rows.getChildAt(it).findViewById<View>(R.id.checkbox).isSelected })
        assertEquals("3", again.findViewById<TextView>(R.id.tv_score).text.toString())
    }

    @Test
    fun fallAssessmentSavesHighRiskAndClosesOnOk() {
        val a = Robolectric.buildActivity(FallAssessmentActivity::class.java).setup().get()
        assertEquals("低危", a.findViewById<TextView>(R.id.tv_risk_badge).text.toString())
        // Six ticked rows score 6, which is saved as 高危. The saved-score line reports the number
        // of ticks.
        tick(a, 0, 1, 2, 3, 4, 9)
        a.findViewById<View>(R.id.btn_submit).performClick()
        val saved = FallAssessmentStore.getLatestAssessment()!!
        assertEquals(6 to "高危", saved.totalScore to saved.riskLevel)
        assertEquals("勾选 6 项", a.findViewById<TextView>(R.id.tv_saved_score).text.toString())
        ShadowLooper.idleMainLooper()
        // Pressing the dialog's positive button must finish the activity, checked after idling
        // again.
        resultDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFinishing)
    }

    @Test
    fun rotationKeepsTheShownTicksAndTheScoreTogether() {
        // These local helpers list the indexes of selected checkboxes and read the live score.
        fun ticked(a: Activity) = a.findViewById<LinearLayout>(R.id.ll_questions_container).let { c ->
            (0 until c.childCount).filter { c.getChildAt(it).findViewById<View>(R.id.checkbox).isSelected }
        }
        fun score(a: Activity) = a.findViewById<TextView>(R.id.tv_score).text.toString()
        listOf(CognitiveAssessmentActivity::class.java, FallAssessmentActivity::class.java).forEach { cls ->
            val c = Robolectric.buildActivity(cls).setup()
            tick(c.get(), 0, 2)
            // recreate simulates a configuration change, and the two unsaved ticks must survive
            // it.
            c.recreate()
            assertEquals(listOf(0, 2), ticked(c.get()))
            // Unticking row 0 after recreate leaves row 2 and a score of 1, so the score follows
            // the restored ticks.
            tick(c.get(), 0)
            assertEquals(listOf(2) to "1", ticked(c.get()) to score(c.get()))
            // With a saved result, the rotated screen shows the saved ticks again and scores just those.
            c.get().findViewById<View>(R.id.btn_submit).performClick()
            // Row 3 is ticked after submitting and then lost on recreate, so the saved ticks take
            // precedence over unsaved ones.
            tick(c.get(), 3)
            c.recreate()
            assertEquals(listOf(2) to "1", ticked(c.get()) to score(c.get()))
        }
    }

    @Test
    fun summaryAndReportAreCopiedAsShown() {
        listOf(
            Triple(MedicalSummaryActivity::class.java, R.id.tv_summary_content, R.id.btn_copy_summary) to R.string.medical_summary_copied,
            Triple(WeeklyReportActivity::class.java, R.id.tv_report_content, R.id.btn_copy_report) to R.string.weekly_report_copied,
        ).forEach { (ids, copied) ->
            val a = Robolectric.buildActivity(ids.first).setup().get()
            // The shown text must not be blank, so copying an empty screen cannot make the
            // clipboard check pass.
            val shown = a.findViewById<TextView>(ids.second).text.toString()
            assertTrue(shown.isNotBlank())
            a.findViewById<TextView>(ids.third).performClick()
            val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            // The clipboard's first item must equal the shown text exactly.
            assertEquals(shown, clip.getItemAt(0).text.toString())
            assertEquals(a.getString(copied), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun weeklyReportStartsAtMidnightOfItsFirstDay() {
        // This is midnight in the system zone six days before today, the first day of a seven-day
        // window that ends today.
        val firstDay = LocalDate.now().minusDays(6).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        AbnormalEventStore.addRecord(AbnormalEventStore.AbnormalEventRecord(type = "跌倒", status = "已处理", desc = "首日凌晨", createdAt = firstDay))
        // One millisecond before that midnight falls outside the window, so this record must be
        // left out.
        AbnormalEventStore.addRecord(AbnormalEventStore.AbnormalEventRecord(type = "跌倒", status = "已处理", desc = "前一晚", createdAt = firstDay - 1))
        ObservationStore.add(ObservationStore.Observation(mood = "平静", appetite = "好", activity = "散步", createdAt = firstDay - 1))
        val shown = Robolectric.buildActivity(WeeklyReportActivity::class.java).setup().get().findViewById<TextView>(R.id.tv_report_content).text.toString()
        // The observation made one millisecond early is excluded as well, so the report prints its
        // line for having no observations.
        assertTrue("首日凌晨" in shown && "（本周暂无今日观察记录）" in shown)
        assertFalse("前一晚" in shown)
    }
}
