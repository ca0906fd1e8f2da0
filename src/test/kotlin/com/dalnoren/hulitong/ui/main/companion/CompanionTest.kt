/*
 * Covers the companion tab and the three-screen companion flow of brief, timed session and result.
 * hostTab mounts a CompanionFragment in a host activity, and ringPercent reads the ring's private
 * getPercent by reflection. tapMood clicks the mood chip whose text matches, and sessionIntent
 * builds a session start for the walk task. Each flow screen is built from the intent the previous
 * one started, so the extras carry task id, moods and elapsed seconds along the chain. The saved
 * record is then read back by the companion and family tabs. Session time is advanced with the
 * main looper rather than real time.
 */
package com.dalnoren.hulitong.ui.main.companion

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.text
import com.dalnoren.hulitong.ui.main.FamilyFragment
import com.dalnoren.hulitong.ui.widget.RingProgressView
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.CompanionRecord
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.MoodStampStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CompanionTest {

    /**
     * Returns the host so tests can read the intents it starts, and the fragment so they can reach
     * its view and call refreshData.
     */
    private fun hostTab(): Pair<AppCompatActivity, CompanionFragment> {
        val f = CompanionFragment()
        return hostFragment(f).get() to f
    }

    /**
     * getPercent is found as a declared method and made accessible. Renaming it or changing its
     * return type breaks this helper at run time, not at compile time.
     */
    private fun ringPercent(ring: RingProgressView) = RingProgressView::class.java
        .getDeclaredMethod("getPercent").apply { isAccessible = true }.invoke(ring) as Float

    /**
     * first throws if no child has the label, so a renamed mood chip fails the test here.
     */
    private fun tapMood(row: LinearLayout, label: String) =
        (0 until row.childCount).map { row.getChildAt(it) as TextView }.first { it.text == label }.performClick()

    /**
     * The session opens directly with the auto-countdown flag. The brief test instead reaches the
     * session through the intent the brief screen builds.
     */
    private fun sessionIntent(mood: String) = Intent(org.robolectric.RuntimeEnvironment.getApplication(), CompanionSessionActivity::class.java)
        .putExtra(CompanionFlowExtras.EXTRA_TASK_ID, "walk")
        .putExtra(CompanionFlowExtras.EXTRA_MOOD_BEFORE, mood)
        .putExtra(CompanionFlowExtras.EXTRA_AUTO_COUNTDOWN, true)

    @Test
    fun tabShowsGoalRingTasksAndFootprintModes() {
        val (host, tab) = hostTab()
        val root = tab.requireView()
        // With no records, the header reads 0 of a daily goal of 3.
        assertEquals("今日陪伴 0/3 次", root.text(R.id.companion_header_title))
        assertEquals("还没有陪伴记录", (root.findViewById<LinearLayout>(R.id.companion_footprint_list).getChildAt(0) as TextView).text)
        val tasks = root.findViewById<LinearLayout>(R.id.companion_task_list)
        // Six tasks are listed. Starting the first one opens the brief screen with task id walk.
        assertEquals(6, tasks.childCount)
        tasks.getChildAt(0).findViewById<View>(R.id.companion_task_start).performClick()
        val brief = shadowOf(host).nextStartedActivity
        assertEquals(CompanionTaskBriefActivity::class.java.name, brief.component!!.className)
        assertEquals("walk", brief.getStringExtra(CompanionFlowExtras.EXTRA_TASK_ID))

        // Four sessions today cap the ring at the goal; with a mood stamp the suggestion turns OK.
        val now = System.currentTimeMillis()
        // Records carry CareFlowStore's today key, so they count toward today's header and the
        // last cell of the week heat row.
        repeat(4) { CompanionRecordStore.add(CompanionRecord("r$it", CareFlowStore.todayKey(), "散步", 20, "一般", "开心", "我", now, now)) }
        MoodStampStore.setToday(MoodStampStore.Stamp.CALM)
        tab.refreshData()
        // 4 of 3 would be about 133 percent, but the ring stops at 100 while the header keeps the
        // raw 4/3.
        assertEquals(100f, ringPercent(root.findViewById(R.id.companion_progress_ring)), 0.01f)
        assertEquals("今日陪伴 4/3 次", root.text(R.id.companion_header_title))
        assertEquals(host.getString(R.string.companion_header_goal_done), root.text(R.id.companion_header_sub))
        assertEquals(host.getString(R.string.companion_suggest_ok), root.text(R.id.companion_suggest))

        root.findViewById<View>(R.id.companion_footprint_mode_week).performClick()
        val heat = root.findViewById<LinearLayout>(R.id.companion_footprint_heat)
        assertEquals(View.VISIBLE, heat.visibility)
        // There are seven heat cells, and the last one, index 6, holds today's count of 4.
        assertEquals(7, heat.childCount)
        assertEquals("4", (heat.getChildAt(6) as TextView).text)
        val list = root.findViewById<LinearLayout>(R.id.companion_footprint_list)
        assertEquals("近 7 天共陪伴 4 次", (list.getChildAt(0) as TextView).text)
        // Week mode puts a summary line above the four records, 5 children. List mode drops the
        // summary and hides the heat row, leaving 4.
        assertEquals(5, list.childCount)
        root.findViewById<View>(R.id.companion_footprint_mode_list).performClick()
        assertEquals(View.GONE, heat.visibility)
        assertEquals(4, list.childCount)
    }

    @Test
    fun briefNeedsMoodThenSessionRunsPausesAndResultSaves() {
        val brief = Robolectric.buildActivity(CompanionTaskBriefActivity::class.java,
            Intent().putExtra(CompanionFlowExtras.EXTRA_TASK_ID, "walk")).setup().get()
        brief.findViewById<View>(R.id.brief_start).performClick()
        // Without a before mood the brief refuses to start: it shows a toast and starts no
        // activity.
        assertEquals(brief.getString(R.string.companion_brief_mood_required), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(brief).nextStartedActivity)
        tapMood(brief.findViewById(R.id.brief_mood_before), "开心")
        brief.findViewById<View>(R.id.brief_start).performClick()
        val toSession = shadowOf(brief).nextStartedActivity
        assertEquals(CompanionSessionActivity::class.java.name, toSession.component!!.className)

        val session = Robolectric.buildActivity(CompanionSessionActivity::class.java, toSession).setup().get()
        val state = session.findViewById<TextView>(R.id.session_state_label)
        assertEquals("准备开始", state.text)
        // After 3 400 ms plus 65 500 ms the state is 陪伴中. The session later reports 65 elapsed
        // seconds.
        ShadowLooper.idleMainLooper(3400 + 65_500, TimeUnit.MILLISECONDS)
        assertEquals("陪伴中", state.text)
        val pause = session.findViewById<TextView>(R.id.session_pause)
        pause.performClick()
        assertEquals("已暂停", state.text)
        assertEquals("继续", pause.text)
        assertEquals(View.VISIBLE, session.findViewById<View>(R.id.session_pause_overlay).visibility)
        // The 30 seconds spent paused here are not added to the 65 elapsed seconds reported at the
        // end.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        pause.performClick()
        assertEquals("陪伴中", state.text)
        (session.findViewById<LinearLayout>(R.id.session_checklist).getChildAt(0) as CheckBox).isChecked = true
        // The first checklist item is ticked just before ending, and its text appears in the saved
        // note after 做到：.
        session.findViewById<View>(R.id.session_end).performClick()
        assertTrue(session.isFinishing)
        val toResult = shadowOf(session).nextStartedActivity
        assertEquals(65, toResult.getIntExtra(CompanionFlowExtras.EXTRA_ELAPSED_SEC, -1))

        val result = Robolectric.buildActivity(CompanionResultActivity::class.java, toResult).setup().get()
        // 65 seconds is shown as 1 minute, and durationMin is saved as 1.
        assertEquals("本次陪伴 1 分钟", result.findViewById<TextView>(R.id.result_duration).text.toString())
        tapMood(result.findViewById(R.id.result_mood_after), "一般")
        assertEquals("心情：开心 → 一般", result.findViewById<TextView>(R.id.result_mood_compare).text.toString())
        result.findViewById<EditText>(R.id.result_note).setText("聊了老同学")
        result.findViewById<View>(R.id.result_save).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(result).resultCode)
        val saved = CompanionRecordStore.getAll().single()
        // The note joins the companion, the done items and the typed text with the full-width ；,
        // and the moods are saved as before and after.
        assertEquals(listOf("散步", "1", "开心", "一般", "我；做到：穿好防滑鞋；聊了老同学"),
            listOf(saved.type, "${saved.durationMin}", saved.moodBefore, saved.moodAfter, saved.note))

        // A freshly hosted tab reads the store, so its header counts the saved record as today's
        // first.
        val root = hostTab().second.requireView()
        assertEquals("今日陪伴 1/3 次", root.text(R.id.companion_header_title))
        val row = (root.findViewById<LinearLayout>(R.id.companion_footprint_list).getChildAt(0) as TextView).text
        assertTrue(row.endsWith("1 分钟 · 心情 开心 → 一般"))
        // The Family tab counts it for "我", the note's part before the first "；".
        val cards = FamilyFragment().also { hostFragment(it) }.requireView().findViewById<LinearLayout>(R.id.family_member_cards)
        assertEquals("我（陪伴者）· 本周陪伴 1 次", (cards.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun shortSessionWarnsAndDiscardSavesNothing() {
        // The session ends while still in its countdown, with 焦虑 as the before mood.
        val session = Robolectric.buildActivity(CompanionSessionActivity::class.java, sessionIntent("焦虑")).setup().get()
        // Pause is ignored while the countdown runs.
        session.findViewById<View>(R.id.session_pause).performClick()
        assertEquals("准备开始", session.findViewById<TextView>(R.id.session_state_label).text)
        session.findViewById<View>(R.id.session_end).performClick()
        // Ending this early shows the too-short toast but still starts the result screen, which
        // shows 1 minute.
        assertEquals(session.getString(R.string.companion_session_too_short), ShadowToast.getTextOfLatestToast())
        val result = Robolectric.buildActivity(CompanionResultActivity::class.java, shadowOf(session).nextStartedActivity).setup().get()
        assertEquals("本次陪伴 1 分钟", result.findViewById<TextView>(R.id.result_duration).text.toString())
        result.findViewById<View>(R.id.result_discard).performClick()
        assertTrue(result.isFinishing)
        // Discarding finishes with RESULT_CANCELED and writes no record.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(result).resultCode)
        assertTrue(CompanionRecordStore.getAll().isEmpty())
    }
}
