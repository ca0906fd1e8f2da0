/*
 * Covers the home record screens: abnormal events, appointments, care flows, handover, care plan,
 * and diet with pain and sleep. Each screen refuses a bad entry with a toast before it saves a
 * good one. open builds and sets up an activity of the reified type, with an optional intent. The
 * Activity extensions type, click and read text by view id. Each test checks the store the screen
 * writes and then the screen's own lists, counts or badges. Some tests open a new instance that
 * must read the saved state back.
 */
package com.dalnoren.hulitong.ui.main.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AbnormalEventStore
import com.dalnoren.hulitong.util.AppointmentStore
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.CarePlanStore
import com.dalnoren.hulitong.util.DietStore
import com.dalnoren.hulitong.util.HandoverStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RecordScreensTest {

    /**
     * reified lets T::class.java be used at run time. With a null intent, Robolectric builds a
     * default one.
     */
    private inline fun <reified T : Activity> open(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun abnormalEventRefusesBlankDescriptionThenSavesWithDefaultStatus() {
        val a = open<AbnormalEventActivity>()
        // The stats show 0 records and 0 needing follow-up before anything is saved.
        assertEquals("共 0 条记录，需跟进 0 条", a.text(R.id.tv_stats))
        a.click(R.id.abnormal_chip_choking)
        // A description of only spaces is treated as blank and refused.
        a.type(R.id.et_desc, "  ")
        a.click(R.id.btn_save)
        assertEquals(a.getString(R.string.abnormal_toast_desc_required), toast())
        assertEquals(0, AbnormalEventStore.getCount())

        a.type(R.id.et_desc, "午饭喝汤呛咳")
        a.type(R.id.et_followup, "改稠一点")
        a.click(R.id.btn_save)
        val r = AbnormalEventStore.getAllRecords().single()
        // With the 呛咳 chip chosen and no status tapped, the record is saved with status 关注, and
        // the follow-up text is kept.
        assertEquals(listOf("呛咳", "关注", "午饭喝汤呛咳", "改稠一点"), listOf(r.type, r.status, r.desc, r.followup))
        // A successful save finishes the screen.
        assertTrue(a.isFinishing)

        val again = open<AbnormalEventActivity>()
        again.click(R.id.abnormal_chip_fall)
        again.click(R.id.abnormal_status_follow)
        again.type(R.id.et_desc, "夜里起身跌倒")
        again.click(R.id.btn_save)
        // A new screen counts both saved records, and only one of them counts as needing
        // follow-up.
        assertEquals("共 2 条记录，需跟进 1 条", open<AbnormalEventActivity>().text(R.id.tv_stats))
    }

    @Test
    fun appointmentChecksTheDateAndSplitsPendingFromPast() {
        val a = open<AppointmentActivity>()
        val card = a.findViewById<View>(R.id.appointment_add_card)
        assertEquals(View.GONE, card.visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_appointment_empty).visibility)
        a.click(R.id.appointment_btn_add)
        assertEquals(View.VISIBLE, card.visibility)

        a.click(R.id.btn_save_appointment)
        assertEquals(a.getString(R.string.appointment_toast_date_required), toast())
        // A date without zero padding is refused for its format. The form accepted below is the
        // yyyy-MM-dd text that day produces.
        a.type(R.id.et_date, "2025-6-8")
        a.click(R.id.btn_save_appointment)
        assertEquals(a.getString(R.string.appointment_toast_date_format), toast())
        assertTrue(AppointmentStore.getAll().isEmpty())

        // day formats today plus the given number of days in the default locale.
        fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)
        a.type(R.id.et_date, day(3))
        a.type(R.id.et_hospital, "市一院")
        a.type(R.id.et_department, "心内科")
        a.click(R.id.btn_save_appointment)
        // After a valid save the add card hides, so it is opened again for the second entry.
        assertEquals(View.GONE, card.visibility)
        a.click(R.id.appointment_btn_add)
        a.type(R.id.et_date, day(-2))
        a.click(R.id.btn_save_appointment)

        // The date three days ahead is listed as pending and the one two days back as past.
        assertEquals("待复查（1）", a.text(R.id.tv_pending_title))
        assertEquals("往期（1）", a.text(R.id.tv_past_title))
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_appointment_empty).visibility)
        val pending = a.findViewById<LinearLayout>(R.id.ll_pending_container).getChildAt(0)
        assertEquals("3 天后", pending.findViewById<TextView>(R.id.tv_badge).text.toString())
        // The subtitle joins department and hospital with a middle dot.
        assertEquals("心内科 · 市一院", pending.findViewById<TextView>(R.id.tv_subtitle).text.toString())
        val past = a.findViewById<LinearLayout>(R.id.ll_past_container).getChildAt(0)
        assertEquals("2 天前", past.findViewById<TextView>(R.id.tv_badge).text.toString())
    }

    @Test
    fun careFlowOpensTheTappedFlowTicksItemsSavesNoteAndCountsAbnormal() {
        // flow_id night opens the night card expanded, while the other cards stay collapsed.
        val intent = Intent(RuntimeEnvironment.getApplication(), CareFlowActivity::class.java)
            .putExtra("flow_id", "night")
        val a = open<CareFlowActivity>(intent)
        val night = a.findViewById<View>(R.id.flow_night)
        assertEquals(View.VISIBLE, night.findViewById<View>(R.id.ll_body).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.flow_morning).findViewById<View>(R.id.ll_body).visibility)

        val items = night.findViewById<LinearLayout>(R.id.ll_checklist_container)
        assertEquals(5, items.childCount)
        (items.getChildAt(1) as CheckBox).performClick()
        // Checking the second item stores index 1 in today's night state, and the subtitle counts
        // 1 of 5.
        assertEquals(setOf(1), CareFlowStore.getTodayState("night").checkedIndices)
        assertEquals("今日已完成 1/5", night.findViewById<TextView>(R.id.tv_subtitle).text.toString())

        night.findViewById<EditText>(R.id.et_note).setText(" 泡脚水偏烫 ")
        night.findViewById<View>(R.id.btn_save_note).performClick()
        assertEquals(a.getString(R.string.care_flow_note_saved), toast())
        // The note is trimmed before it is saved.
        assertEquals("泡脚水偏烫", CareFlowStore.getTodayState("night").note)

        // Tapping another header collapses the open card.
        a.findViewById<View>(R.id.flow_visit).findViewById<View>(R.id.ll_header).performClick()
        assertEquals(View.GONE, night.findViewById<View>(R.id.ll_body).visibility)

        // With no abnormal records the button shows no count. After one record is added, a new
        // screen shows 异常（1）.
        assertEquals("异常", a.text(R.id.btn_care_flow_abnormal))
        a.click(R.id.btn_care_flow_abnormal)
        assertEquals(AbnormalEventActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        AbnormalEventStore.addRecord(AbnormalEventStore.AbnormalEventRecord(type = "跌倒", status = "关注", desc = "x"))
        val reopened = open<CareFlowActivity>()
        assertEquals("异常（1）", reopened.text(R.id.btn_care_flow_abnormal))
        // The reopened screen gets no intent, yet it still shows the ticked item from today's
        // stored state.
        assertTrue((reopened.findViewById<View>(R.id.flow_night).findViewById<LinearLayout>(R.id.ll_checklist_container)
            .getChildAt(1) as CheckBox).isChecked)
    }

    @Test
    fun handoverRefusesBlankKeyPointsThenListsTheRecord() {
        val a = open<HandoverActivity>()
        // Key points made only of spaces are refused.
        a.type(R.id.et_key_points, "   ")
        a.click(R.id.btn_save_handover)
        assertEquals(a.getString(R.string.handover_key_points_required), toast())
        assertEquals(0, HandoverStore.getCount())

        a.type(R.id.et_caregiver_name, "小王")
        a.type(R.id.et_key_points, "午饭吃了半碗")
        a.type(R.id.et_followup, "下午测血压")
        a.click(R.id.btn_save_handover)
        val r = HandoverStore.getAllRecords().single()
        assertEquals(listOf("小王", "午饭吃了半碗", "下午测血压"), listOf(r.caregiverName, r.keyPoints, r.followup))
        assertEquals("历史交接（1）", a.text(R.id.tv_history_title))
        assertEquals(1, a.findViewById<LinearLayout>(R.id.ll_handover_container).childCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_handover_empty).visibility)
        // After a save the key points field is cleared.
        assertEquals("", a.text(R.id.et_key_points))
    }

    @Test
    fun carePlanRefusesBlankNameAddsWithPeriodAndDeletes() {
        val a = open<CarePlanActivity>()
        a.click(R.id.btn_add_care)
        // Adding with no name shows the empty-name toast.
        assertEquals(a.getString(R.string.care_plan_name_empty), toast())

        a.click(R.id.chip_period_evening)
        a.type(R.id.et_care_name, "翻身拍背")
        a.click(R.id.btn_add_care)
        val item = CarePlanStore.getAllItems().single()
        // The evening chip is stored as the period 晚.
        assertEquals("翻身拍背" to "晚", item.name to item.period)
        assertEquals("已添加（1）", a.text(R.id.tv_added_title))

        val row = a.findViewById<LinearLayout>(R.id.ll_care_container).getChildAt(0)
        // The row's delete removes the item without a confirmation step and brings back the empty
        // view.
        row.findViewById<View>(R.id.tv_care_delete).performClick()
        assertTrue(CarePlanStore.getAllItems().isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_care_empty).visibility)
    }

    @Test
    fun dietPainAndSleepEachRefuseTheirMistakeThenRecord() {
        val a = open<DietWellnessActivity>()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_recent_empty).visibility)

        // A negative water amount is refused.
        a.type(R.id.et_diet_water, "-5")
        a.click(R.id.btn_save_diet)
        assertEquals(a.getString(R.string.diet_water_invalid), toast())
        a.click(R.id.chip_meal_lunch)
        a.click(R.id.chip_appetite_low)
        a.type(R.id.et_diet_water, "300")
        a.type(R.id.et_diet_content, "米饭青菜")
        a.click(R.id.btn_save_diet)
        val diet = DietStore.getAllDietRecords().single()
        // The lunch and low-appetite chips are saved as 午餐 and 差, and the water amount is stored
        // as the number 300.
        assertEquals(listOf("午餐", "差", "米饭青菜", "300"), listOf(diet.mealType, diet.appetite, diet.content, "${diet.waterMl}"))

        // Saving pain with no body part chosen shows the diet_name_empty toast.
        a.click(R.id.btn_save_pain)
        assertEquals(a.getString(R.string.diet_name_empty), toast())
        a.click(R.id.chip_part_joint)
        // Setting the progress updates the label to show the level out of 10.
        a.findViewById<SeekBar>(R.id.sb_pain_level).progress = 6
        assertEquals("疼痛程度 6/10", a.text(R.id.tv_pain_level))
        a.click(R.id.btn_save_pain)
        val pain = DietStore.getAllPainRecords().single()
        assertEquals("关节" to 6, pain.part to pain.level)

        // A sleep value of 25 hours is refused, while 7.5 is then kept as a float.
        a.type(R.id.et_sleep_hours, "25")
        a.click(R.id.btn_save_sleep)
        assertEquals(a.getString(R.string.diet_sleep_invalid), toast())
        a.type(R.id.et_sleep_hours, "7.5")
        a.click(R.id.btn_save_sleep)
        val sleep = DietStore.getAllSleepRecords().single()
        // With no quality chip chosen, sleep is saved with quality 一般.
        assertEquals("一般" to 7.5f, sleep.quality to sleep.hours)

        // isShown is false once the empty view or any of its parents is hidden.
        assertFalse(a.findViewById<View>(R.id.tv_recent_empty).isShown)
        val recent = a.findViewById<LinearLayout>(R.id.ll_recent_container)
        assertEquals(3, recent.childCount)
        val titles = (0 until 3).map { recent.getChildAt(it).findViewById<TextView>(R.id.tv_recent_title).text.toString() }
        // The recent list holds one entry per kind. The titles are compared as a set because their
        // order is not fixed.
        assertEquals(setOf("饮食 · 午餐", "疼痛 · 关节", "睡眠 · 一般"), titles.toSet())
    }
}
