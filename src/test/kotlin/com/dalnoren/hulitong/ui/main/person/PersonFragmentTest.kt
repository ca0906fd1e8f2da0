/*
 * Hosts a bare PersonFragment through the shared hostFragment helper and checks its team, health
 * and story sections against ScheduleStore, VitalsStore and StoryNoteStore. Screens it opens, such
 * as ScheduleActivity, are built from the captured intent and driven directly.
 * host.pause().resume() triggers the fragment's resume refresh, which carries changes made
 * elsewhere into the views under test.
 */
package com.dalnoren.hulitong.ui.main.person

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.ui.main.home.ScheduleActivity
import com.dalnoren.hulitong.util.ScheduleStore
import com.dalnoren.hulitong.util.StoryNoteStore
import com.dalnoren.hulitong.util.VitalsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PersonFragmentTest {

    /**
     * Kept so tests can cycle the host activity through pause and resume.
     */
    private lateinit var host: ActivityController<AppCompatActivity>

    private fun personTab(): View {
        val f = PersonFragment()
        // The view is read right after this call, so the helper must leave the fragment with its
        // view already created.
        host = hostFragment(f)
        return f.requireView()
    }

    @Test
    fun addScheduleWithChecksThenSeeItInTheTeam() {
        val root = personTab()
        val team = root.findViewById<LinearLayout>(R.id.person_team_list)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.person_team_empty).visibility)
        // With the team empty, the empty view shows and the create button starts ScheduleActivity.
        root.findViewById<Button>(R.id.person_team_create).performClick()
        val intent = shadowOf(host.get()).nextStartedActivity
        assertEquals(ScheduleActivity::class.java.name, intent.component!!.className)

        val s = Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup().get()
        val card = s.findViewById<View>(R.id.schedule_add_card)
        assertEquals(View.GONE, card.visibility)
        // The add card stays hidden until the add button is tapped.
        s.findViewById<TextView>(R.id.schedule_btn_add).performClick()
        assertEquals(View.VISIBLE, card.visibility)

        val save = s.findViewById<Button>(R.id.btn_save_schedule)
        val date = s.findViewById<EditText>(R.id.et_date)
        fun toast(id: Int) = assertEquals(s.getString(id), ShadowToast.getTextOfLatestToast())
        // Each refusal shows through its toast: an empty date first, then "2025-2-30" with an
        // unpadded month and the impossible "2025-02-30" as format errors, then a valid date
        // without a caregiver; nothing is stored.
        save.performClick()
        toast(R.string.schedule_toast_date_required)
        date.setText("2025-2-30")
        save.performClick()
        toast(R.string.schedule_toast_date_format)
        date.setText("2025-02-30")
        save.performClick()
        toast(R.string.schedule_toast_date_format)
        date.setText("2025-03-08")
        save.performClick()
        toast(R.string.schedule_field_caregiver)
        assertTrue(ScheduleStore.getAllSchedules().isEmpty())

        // Child 1 of the shift row picks the shift that appears as 夜班 in the saved row.
        s.findViewById<LinearLayout>(R.id.schedule_shift_row).getChildAt(1).performClick()
        s.findViewById<EditText>(R.id.et_caregiver).setText("张阿姨")
        save.performClick()
        toast(R.string.schedule_toast_saved)
        assertEquals(View.GONE, card.visibility)
        // The title shows the count of schedules, and a row reads date, shift, a dot, then the
        // caregiver.
        assertEquals("全部排班（1）", s.findViewById<TextView>(R.id.tv_schedule_title).text.toString())
        val row = s.findViewById<LinearLayout>(R.id.ll_schedule_container).getChildAt(0) as LinearLayout
        assertEquals("2025-03-08 夜班 · 张阿姨", (row.getChildAt(0) as TextView).text.toString())

        // Back on the Person tab, the resume refresh lists the new schedule.
        host.pause().resume()
        assertEquals(View.GONE, root.findViewById<View>(R.id.person_team_empty).visibility)
        assertEquals(1, team.childCount)
        val item = team.getChildAt(0) as LinearLayout
        // The Person tab's own format also puts a dot between date and shift, in child 1 of the
        // item.
        assertEquals("2025-03-08 · 夜班 · 张阿姨", (item.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun latestVitalsShowAsChips() {
        val root = personTab()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.person_health_empty).visibility)
        // The bp record with createdAt 1L is the older one, so 135/85 is shown as the latest; the
        // bp chip comes before the glucose chip.
        VitalsStore.addVital(VitalsStore.VitalItem(type = "glucose", glucose = 6.4f))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 120, diastolic = 80, createdAt = 1L))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 135, diastolic = 85))
        host.pause().resume()
        assertEquals(View.GONE, root.findViewById<View>(R.id.person_health_empty).visibility)
        val chips = root.findViewById<LinearLayout>(R.id.person_vitals_container)
        assertEquals("血压 135/85 mmHg", (chips.getChildAt(0) as TextView).text.toString())
        assertEquals("血糖 6.4 mmol/L", (chips.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun addStoryIgnoresBlankAndShortensTheTitle() {
        val root = personTab()
        val pager = root.findViewById<ViewPager2>(R.id.person_story_pager)
        // Three story notes exist from the start, with ids 1, 2 and 3.
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(listOf("1", "2", "3"), StoryNoteStore.getAll().map { it.id })
        val input = root.findViewById<EditText>(R.id.person_story_input)
        val add = root.findViewById<Button>(R.id.person_story_add)
        // Blank input adds no note.
        input.setText("  ")
        add.performClick()
        assertEquals(3, StoryNoteStore.getAll().size)

        // The title keeps the first 12 characters plus an ellipsis, the new note comes first in
        // getAll(), and the input is cleared.
        input.setText("外婆年轻时在纺织厂做了三十年挡车工，最会打毛衣")
        add.performClick()
        assertEquals(4, pager.adapter!!.itemCount)
        assertEquals("", input.text.toString())
        assertEquals("外婆年轻时在纺织厂做了三…", StoryNoteStore.getAll()[0].title)
        // Idling one second lets the pager's inner RecyclerView bind page 0; the card shows the
        // title inside corner brackets.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("「外婆年轻时在纺织厂做了三…」", page.findViewById<TextView>(R.id.story_item_title).text.toString())
    }
}
