/*
 * Drives the main screen under Robolectric. One test checks a first launch: sample records are
 * seeded into the lesson, family-message, story-note and companion stores, the Now tab is shown,
 * and a profile guide dialog appears. Following that guide opens profile setup, and the guide is
 * not shown on the next launch. The other test clicks every bottom tab in turn. Both tests use
 * launch, which sets up the activity and then drains the main looper, and shown, which finds the
 * one fragment that is not hidden. The tab test relies on each tab's fragment being kept and
 * hidden rather than replaced.
 */
package com.dalnoren.hulitong.ui.main

import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.companion.CompanionFragment
import com.dalnoren.hulitong.ui.main.now.NowFragment
import com.dalnoren.hulitong.ui.main.person.PersonFragment
import com.dalnoren.hulitong.ui.main.rhythm.RhythmFragment
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.ui.widget.BottomNavTabView
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.FamilyMessageStore
import com.dalnoren.hulitong.util.LessonStore
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.StoryNoteStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Setup runs the activity through create, start and resume. Idling the main looper afterwards
     * lets work posted during those steps run before any assertion.
     */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

    /**
     * single throws if no fragment or more than one fragment is visible, so every call also
     * asserts that exactly one tab is on screen.
     */
    private fun MainActivity.shown() = supportFragmentManager.fragments.single { !it.isHidden }

    @Test
    fun startSeedsShowsNowAndTheProfileGuideOnce() {
        val main = launch()
        assertTrue(main.shown() is NowFragment)
        assertTrue(main.findViewById<BottomNavTabView>(R.id.tab_now).isSelected)
        assertTrue(LessonStore.count() > 0)
        assertTrue(FamilyMessageStore.getAll().isNotEmpty())
        assertTrue(StoryNoteStore.getAll().isNotEmpty())
        assertTrue(CompanionRecordStore.getAll().isNotEmpty())

        // The guide is taken as the most recent dialog Robolectric recorded. Clicking its go
        // button must dismiss it, start ProfileSetupActivity and mark the guide dismissed in
        // ProfileStore.
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide.isShowing)
        guide.findViewById<android.view.View>(R.id.btn_go).performClick()
        assertFalse(guide.isShowing)
        assertEquals(ProfileSetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(ProfileStore.isGuideDismissed())

        // Resetting the dialog shadow first means a null latest dialog after the second launch
        // proves that launch showed no dialog. Without the reset, the old guide would still be the
        // latest dialog.
        ShadowDialog.reset()
        launch()
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun bottomTabsSwitchAndReselectRefreshesTheReusedTab() {
        val main = launch()
        val tabs = mapOf(
            R.id.tab_rhythm to RhythmFragment::class.java, R.id.tab_stream to CompanionFragment::class.java,
            R.id.tab_family to FamilyFragment::class.java, R.id.tab_person to PersonFragment::class.java,
            R.id.tab_now to NowFragment::class.java,
        )
        // mapOf keeps insertion order, so the loop ends on Now. Each step checks the shown
        // fragment's class and that exactly one of the five tab views is selected.
        for ((id, cls) in tabs) {
            main.findViewById<BottomNavTabView>(id).performClick()
            assertTrue(cls.isInstance(main.shown()))
            assertTrue(main.findViewById<BottomNavTabView>(id).isSelected)
            assertEquals(1, tabs.keys.count { main.findViewById<BottomNavTabView>(it).isSelected })
        }
        val now = main.shown()
        // Five fragments after visiting every tab, with Now visited twice, shows that each tab's
        // fragment is created once and then kept.
        assertEquals(5, main.supportFragmentManager.fragments.size)

        // A companion record saved elsewhere shows on the reused Now tab once it is re-selected.
        val sub = main.findViewById<TextView>(R.id.now_companion_sub)
        // The card first reads the format filled with 1. Adding a copy of the first record under a
        // new id must raise it to 2.
        assertEquals(main.getString(R.string.now_companion_card_sub_fmt, 1), sub.text.toString())
        CompanionRecordStore.add(CompanionRecordStore.getAll().first().copy(id = "again"))
        main.findViewById<BottomNavTabView>(R.id.tab_rhythm).performClick()
        main.findViewById<BottomNavTabView>(R.id.tab_now).performClick()
        // assertSame proves the Now fragment instance is reused, so the new count has to come from
        // a refresh on re-selection, not from a newly built view.
        assertSame(now, main.shown())
        assertEquals(main.getString(R.string.now_companion_card_sub_fmt, 2), sub.text.toString())
    }
}
