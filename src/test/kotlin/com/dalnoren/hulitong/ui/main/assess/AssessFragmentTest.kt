/*
 * Hosts AssessFragment through hostFragment and checks its hero score, fall card and appointment
 * list as stored results change. The test saves a real fall result by building
 * FallAssessmentActivity from the intent the fragment started. Pausing and resuming the host
 * controller makes the fragment show the new values. The hero score moves from 15 to 24 once a
 * fall score of 3 is saved, and to 36 once a cognitive score of 6 is added.
 */
package com.dalnoren.hulitong.ui.main.assess

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.text
import com.dalnoren.hulitong.ui.main.home.AppointmentActivity
import com.dalnoren.hulitong.ui.main.home.FallAssessmentActivity
import com.dalnoren.hulitong.util.AppointmentStore
import com.dalnoren.hulitong.util.CognitiveAssessmentStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AssessFragmentTest {

    @Test
    fun showsTheLatestFallResultAndUpcomingAppointments() {
        // The date is formatted as yyyy-MM-dd in the default locale, the same text the appointment
        // row shows in brackets after 明天.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis() + 86_400_000L))
        AppointmentStore.addAppointment(AppointmentStore.AppointmentItem(date = tomorrow, department = "心内科", doctor = "王医生"))
        val tab = AssessFragment()
        val controller = hostFragment(tab)
        val host = controller.get()
        val root = tab.requireView()
        // With no fall result saved, the fall card's empty state is visible.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.assess_fall_empty).visibility)
        // No fall, no cognitive result and no environment item checked: 0 + 0 + 15.
        assertEquals("15" to "轻度关注", root.text(R.id.assess_hero_score) to root.text(R.id.assess_hero_level))
        // The badge counts the single appointment added above.
        assertEquals("1 项", root.text(R.id.assess_appt_badge))
        assertEquals("明天 · 心内科 王医生（$tomorrow）", (root.findViewById<LinearLayout>(R.id.assess_appt_list).getChildAt(0) as LinearLayout).text(0))

        // The empty card's button opens the fall assessment; three ticked risks are saved there.
        root.findViewById<View>(R.id.assess_fall_empty_action).performClick()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(FallAssessmentActivity::class.java.name, intent.component!!.className)
        val fall = Robolectric.buildActivity(FallAssessmentActivity::class.java, intent).setup().get()
        val questions = fall.findViewById<LinearLayout>(R.id.ll_questions_container)
        (0..2).forEach { questions.getChildAt(it).performClick() }
        // Ticking the first three question rows before submitting gives a fall score of 3, which
        // the card later shows as 中危.
        fall.findViewById<View>(R.id.btn_submit).performClick()

        // The root view is the same object before and after resume, so its texts are updated in
        // place.
        controller.pause().resume()
        assertEquals("3 分 · 中危", root.text(R.id.assess_fall_score))
        assertEquals(View.GONE, root.findViewById<View>(R.id.assess_fall_empty).visibility)
        assertEquals("3", root.text(R.id.assess_hero_fall_score))
        // 24 is the earlier 15 plus 9 added by the fall score of 3, with still no cognitive
        // result.
        assertEquals("24", root.text(R.id.assess_hero_score))
        // A cognitive score of 6 adds 12: the hero's level follows the new score.
        CognitiveAssessmentStore.saveAssessment(CognitiveAssessmentStore.CognitiveAssessment(checkedIds = (1..6).toSet(), totalScore = 6, level = "明显下降"))
        controller.pause().resume()
        assertEquals("36" to "中度关注", root.text(R.id.assess_hero_score) to root.text(R.id.assess_hero_level))
        // The manage link starts AppointmentActivity.
        root.findViewById<View>(R.id.assess_appt_manage).performClick()
        assertEquals(AppointmentActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    /**
     * Reads the text of the TextView at the given index; used for the first line of an appointment
     * row.
     */
    private fun LinearLayout.text(index: Int) = (getChildAt(index) as TextView).text.toString()
}
