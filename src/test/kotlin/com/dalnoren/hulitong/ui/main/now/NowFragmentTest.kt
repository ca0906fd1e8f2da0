/*
 * Launches MainActivity under Robolectric and exercises the Now tab fragment found under the tag
 * "tag_now". It covers the header chips, the action cards, the eight-node timeline with its inline
 * expandable forms, the quick-entry keypad sheets and the mood capsules. Each test seeds stores
 * such as MedicineStore, CareFlowStore or WaterIntakeStore before launch(), then reads text and
 * visibility through small view helpers. comeBack() pauses and resumes the activity, and the tests
 * use it to have the tab reload after another screen or a store has changed. Before each test the
 * guide is marked dismissed in ProfileStore.
 */
package com.dalnoren.hulitong.ui.main.now

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.main.companion.CompanionFragment
import com.dalnoren.hulitong.ui.main.home.AbnormalEventActivity
import com.dalnoren.hulitong.ui.main.home.AppointmentActivity
import com.dalnoren.hulitong.ui.main.home.CareFlowActivity
import com.dalnoren.hulitong.ui.main.home.HandoverActivity
import com.dalnoren.hulitong.ui.main.home.HomeTaskViewModel
import com.dalnoren.hulitong.ui.main.home.MedicationActivity
import com.dalnoren.hulitong.ui.main.rhythm.SparkView
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.ui.profile.ProfileViewActivity
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.MoodStampStore
import com.dalnoren.hulitong.util.ObservationStore
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.VitalsStore
import com.dalnoren.hulitong.util.WaterIntakeStore
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NowFragmentTest {

    /**
     * Kept so comeBack() can drive the lifecycle of the same activity instance.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun noGuide() = ProfileStore.markGuideDismissed()

    private fun launch() {
        // setup() brings the activity to resumed; the extra idle runs posted work such as pending
        // fragment transactions.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        ShadowLooper.idleMainLooper()
    }

    /** Leaving the app and coming back reloads the Now tab. */
    private fun comeBack() {
        controller.pause().resume()
    }

    /**
     * The cast throws if no NowFragment is attached under this tag.
     */
    private fun now() = main.supportFragmentManager.findFragmentByTag("tag_now") as NowFragment
    /**
     * Looks up a view inside the Now fragment; the type parameter chosen by the caller decides the
     * cast.
     */
    private fun <T : View> v(id: Int): T = now().requireView().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun str(id: Int, vararg args: Any) = main.getString(id, *args)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The timeline row of node [index] (rows and dividers alternate). */
    private fun node(index: Int): View = v<LinearLayout>(R.id.now_timeline_list).getChildAt(index * 2)
    /**
     * Each node has its own expand container, and a visible container means that node is open.
     */
    private fun expanded(index: Int): FrameLayout = node(index).findViewById(R.id.node_expand_container)
    /**
     * Robolectric removes the intent it returns, so each call sees the next started activity
     * rather than the same one.
     */
    private fun started() = shadowOf(main).nextStartedActivity

    @Test
    fun headerGreetingClockAndChips() {
        // One medicine taken morning and evening makes 2 doses due, so the chip reads 0 of 2,
        // beside 0 of 7 tasks and 300 ml of water.
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "降压药", periodMorning = true, periodEvening = true))
        WaterIntakeStore.addWater(300)
        launch()
        // Without a profile the name shows the unfilled placeholder, and tapping it opens profile
        // setup.
        assertEquals(str(R.string.now_elder_unfilled), text(R.id.now_elder_name))
        assertTrue(text(R.id.now_greeting).isNotEmpty())
        assertTrue(text(R.id.now_time).matches(Regex("\\d\\d:\\d\\d")))
        assertEquals(str(R.string.now_chip_med, 0, 2), text(R.id.now_chip_med))
        assertEquals(str(R.string.now_chip_task, 0, 7), text(R.id.now_chip_task))
        assertEquals(str(R.string.now_chip_water, 300), text(R.id.now_chip_water))
        assertEquals(str(R.string.now_chip_abnormal, 0), text(R.id.now_chip_abnormal))
        v<View>(R.id.now_elder_name).performClick()
        // The captured intent builds a real ProfileSetupActivity, so its save writes the profile
        // that the Now tab then reads.
        val setup = Robolectric.buildActivity(ProfileSetupActivity::class.java, started()).setup().get()
        assertEquals(ProfileSetupActivity::class.java.name, setup.componentName.className)
        setup.findViewById<EditText>(R.id.et_name).setText("王秀兰")
        setup.findViewById<EditText>(R.id.et_age).setText("82")
        setup.findViewById<Button>(R.id.btn_save).performClick()
        // After coming back the saved name is shown, and a second tap opens the profile view
        // instead of setup.
        comeBack()
        assertEquals("王秀兰", text(R.id.now_elder_name))
        v<View>(R.id.now_elder_name).performClick()
        assertEquals(ProfileViewActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun actionCardFollowsMedicinesTasksAndDoneAndCompanionCardOpensTheTab() {
        launch()
        // With no medicine and no task done, the task card is visible and names the first task.
        assertEquals(View.VISIBLE, v<View>(R.id.now_action_card_task).visibility)
        assertEquals(str(R.string.now_action_task_title_fmt, str(R.string.now_task_1)), text(R.id.now_action_task_title))
        // The ViewModel is scoped to MainActivity; toggling all seven of its tasks switches the
        // action card to the done state.
        val tasks = ViewModelProvider(main)[HomeTaskViewModel::class.java]
        repeat(7) { tasks.toggleTask(it) }
        assertEquals(View.VISIBLE, v<View>(R.id.now_action_card_done).visibility)
        assertEquals(View.GONE, v<View>(R.id.now_action_card_task).visibility)

        // Only noon is pending on the timeline (睡前 has no node): the card names noon with its own count.
        val a = MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true, periodEvening = true)
        // Both of a's doses are ticked, so among the doses that have a node only the second
        // medicine's noon dose is still open.
        MedicineStore.addMedicine(a)
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "钙片", periodNoon = true, periodNight = true))
        MedicineStore.toggleCheckin(a.id, "早晨")
        MedicineStore.toggleCheckin(a.id, "晚间")
        comeBack()
        assertEquals(View.VISIBLE, v<View>(R.id.now_action_card_med).visibility)
        assertEquals(str(R.string.now_action_med_subtitle_fmt, str(R.string.now_action_med_period_noon), 1),
            text(R.id.now_action_med_subtitle))
        // The primary medicine button opens only node 3, the noon medicine node.
        v<Button>(R.id.now_action_primary_med).performClick()
        assertEquals(listOf(3), (0 until 8).filter { expanded(it).visibility == View.VISIBLE })
        // Ticking the last timeline dose inline updates the card at once.
        (expanded(3).findViewById<View>(R.id.med_name).parent as View).performClick()
        // Ticking that dose leaves nothing pending, so the done card shows again.
        assertEquals(View.VISIBLE, v<View>(R.id.now_action_card_done).visibility)

        // The companion shortcut brings up the fragment tagged "tag_stream" and hides the Now
        // fragment.
        v<View>(R.id.now_companion_shortcut).performClick()
        assertTrue(main.supportFragmentManager.findFragmentByTag("tag_stream") is CompanionFragment)
        assertTrue(now().isHidden)
    }

    @Test
    fun timelineHasEightNodesAndOpensCareFlowsAndAppointments() {
        // Four items of the morning flow are checked before launch.
        repeat(4) { CareFlowStore.toggleCheck("morning", it, true) }
        launch()
        assertEquals(15, v<LinearLayout>(R.id.now_timeline_list).childCount)
        // 4 of the morning flow's 6 items: counted against 6 and not done (4 med/appointment nodes are).
        assertEquals(str(R.string.now_node_1_subtitle_fmt, 4, 6), node(0).findViewById<TextView>(R.id.node_subtitle).text.toString())
        assertEquals(str(R.string.now_timeline_progress_fmt, 4, 8), text(R.id.now_timeline_progress))
        // Node 0 opens CareFlowActivity with flow_id "morning", node 6 with "night", and node 4
        // opens AppointmentActivity.
        node(0).performClick()
        started().let {
            assertEquals(CareFlowActivity::class.java.name, it.component!!.className)
            assertEquals("morning", it.getStringExtra("flow_id"))
        }
        node(6).performClick()
        assertEquals("night", started().getStringExtra("flow_id"))
        node(4).performClick()
        assertEquals(AppointmentActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun medicineTickedOnNowIsTheRecordOtherScreensCount() {
        // This medicine has only a morning dose, so node 1, the morning medicine node, lists one
        // row.
        val med = MedicineStore.MedicineItem(name = "降压药", dosage = "1片", periodMorning = true)
        MedicineStore.addMedicine(med)
        launch()
        node(1).performClick()
        (expanded(1).findViewById<View>(R.id.med_name).parent as View).performClick()

        // The single tick from the Now tab reads back through three MedicineStore views: the
        // period check, the per-medicine status list and today's per-period count.
        assertTrue(MedicineStore.isPeriodChecked(med.id, "早晨"))
        assertEquals(listOf("早晨" to true), MedicineStore.getMedicineList().single().getAllPeriodsWithStatus())
        assertEquals(mapOf("早晨" to 1), MedicineStore.getCheckinByPeriodForDate(MedicineStore.getTodayDateString()))
        assertEquals(str(R.string.now_med_status_done), expanded(1).findViewById<TextView>(R.id.med_status).text.toString())
        // The node's pending count drops to 0 and the chip reads 1 of 1.
        assertEquals(str(R.string.now_node_med_subtitle_fmt, 0), node(1).findViewById<TextView>(R.id.node_subtitle).text.toString())
        assertEquals(str(R.string.now_chip_med, 1, 1), text(R.id.now_chip_med))

        // No noon medicine: the noon node links to the medication screen.
        node(3).performClick()
        // The link to the medication screen is the last child of the expanded node's first
        // LinearLayout.
        val link = (expanded(3).getChildAt(0) as LinearLayout).let { it.getChildAt(it.childCount - 1) }
        link.performClick()
        assertEquals(MedicationActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun inlineVitalsAndObservationForms() {
        launch()
        // Node 2 holds the inline vitals form, which refuses a systolic of 300 just as the vitals
        // screen does.
        node(2).performClick()
        val form = expanded(2)
        form.findViewById<EditText>(R.id.vitals_systolic).setText("300")
        form.findViewById<EditText>(R.id.vitals_diastolic).setText("80")
        form.findViewById<Button>(R.id.vitals_save_bp).performClick()
        assertEquals(str(R.string.vitals_input_invalid), toast())
        assertTrue(VitalsStore.getAllVitals().isEmpty())
        // Only the systolic field is retyped and the earlier 80 is kept, so the stored pair is
        // 120/80, and the node collapses after saving.
        form.findViewById<EditText>(R.id.vitals_systolic).setText("120")
        form.findViewById<Button>(R.id.vitals_save_bp).performClick()
        assertEquals(str(R.string.vitals_save_success), toast())
        VitalsStore.getVitalsByType("bp").single().let { assertEquals(120 to 80, it.systolic to it.diastolic) }
        assertEquals(View.GONE, expanded(2).visibility)

        node(7).performClick()
        val obs = expanded(7)
        // Child 1 of the appetite row is picked; mood is never tapped, yet it is stored as the
        // calm option.
        obs.findViewById<LinearLayout>(R.id.obs_appetite_row).getChildAt(1).performClick()
        obs.findViewById<EditText>(R.id.obs_note).setText("午睡一小时")
        obs.findViewById<Button>(R.id.obs_save).performClick()
        assertEquals(str(R.string.now_node_obs_saved), toast())
        ObservationStore.todayObservation()!!.let {
            assertEquals(listOf(str(R.string.obs_mood_calm), str(R.string.obs_appetite_less), "午睡一小时"),
                listOf(it.mood, it.appetite, it.note))
        }
        // Reopening node 7 fills the form again from the saved observation.
        node(7).performClick()
        assertEquals("午睡一小时", expanded(7).findViewById<EditText>(R.id.obs_note).text.toString())
    }

    /**
     * Taps a quick tile, idles so the sheet gets added, and returns the view of the child fragment
     * tagged "VitalsDialBottomSheet".
     */
    private fun sheet(tile: Int): View {
        v<View>(tile).performClick()
        ShadowLooper.idleMainLooper()
        return (now().childFragmentManager.findFragmentByTag("VitalsDialBottomSheet") as VitalsDialBottomSheet).requireView()
    }

    private fun View.type(keys: String) {
        // Each character is matched to a pad key by its exact text, and first() throws if no key
        // matches; dial_save is pressed after all keys.
        val pad = findViewById<GridLayout>(R.id.dial_pad)
        for (k in keys) (0 until pad.childCount).map { pad.getChildAt(it) as TextView }
            .first { it.text.toString() == k.toString() }.performClick()
        findViewById<View>(R.id.dial_save).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun quickTilesKeypadAndShortcuts() {
        launch()
        // With empty stores, progress starts at 4 of 8.
        assertEquals(str(R.string.now_timeline_progress_fmt, 4, 8), text(R.id.now_timeline_progress))
        val bp = sheet(R.id.now_quick_bp)
        // Blood pressure takes two saves: 130 becomes the systolic, the title switches to the
        // diastolic prompt, and 55 completes the record and closes the sheet.
        bp.type("130")
        assertEquals(str(R.string.vitals_dial_bp_dia_title), bp.findViewById<TextView>(R.id.dial_title).text.toString())
        bp.type("55")
        VitalsStore.getVitalsByType("bp").single().let { assertEquals(130 to 55, it.systolic to it.diastolic) }
        assertNull(now().childFragmentManager.findFragmentByTag("VitalsDialBottomSheet"))
        // The new reading marks one more node done, so progress goes from 4 to 5 of 8.
        assertEquals(str(R.string.now_timeline_progress_fmt, 5, 8), text(R.id.now_timeline_progress))

        val water = sheet(R.id.now_quick_water)
        // 0 ml is refused; after one more key press and 250, today's total is 250 and the chip
        // shows it.
        water.type("0")
        assertEquals(str(R.string.vitals_input_invalid), toast())
        water.type("\u232b250")
        assertEquals(250, WaterIntakeStore.getTodayWaterMl())
        assertEquals(str(R.string.now_chip_water, 250), text(R.id.now_chip_water))

        // The abnormal and handover tiles each start their own activity.
        v<View>(R.id.now_quick_abnormal).performClick()
        assertEquals(AbnormalEventActivity::class.java.name, started().component!!.className)
        v<View>(R.id.now_quick_handover).performClick()
        assertEquals(HandoverActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun moodCapsuleStampsTodayAndTheSparkShowsIt() {
        launch()
        // Reads SparkView's private "series" field by reflection; today() takes the last value of
        // its single series, which is today's point.
        val field = SparkView::class.java.getDeclaredField("series").apply { isAccessible = true }
        fun today() = (field.get(v<SparkView>(R.id.now_mood_spark)) as List<SparkView.Series>).single().values.last()
        // Child 2 of the second capsule row is the sunny stamp, plotted as 6.
        val sunny = v<LinearLayout>(R.id.mood_capsule_row_2).getChildAt(2)
        sunny.performClick()
        assertEquals(str(R.string.mood_saved_toast), toast())
        assertEquals(MoodStampStore.Stamp.SUNNY, MoodStampStore.today())
        assertEquals(6f, today())
        // Un-stamping: no second toast, and today plots nothing, now and after coming back.
        sunny.performClick()
        // A toast count still at 1 proves that the second tap showed no toast.
        assertEquals(1, ShadowToast.shownToastCount())
        assertNull(MoodStampStore.today())
        assertNull(today())
        comeBack()
        assertNull(today())
    }
}
