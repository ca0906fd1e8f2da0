/*
 * Robolectric tests of the launch flow: privacy dialog, onboarding and hand-off to MainActivity,
 * plus the disagree, skip, back and returning-user paths. The first three tests expect neither
 * PrivacyPrefs nor OnboardingPrefs to be set at the start. The last test sets both flags itself.
 */
package com.dalnoren.hulitong

import android.app.Activity
import android.app.Dialog
import android.widget.CheckBox
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.dalnoren.hulitong.ui.launch.LaunchActivity
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.onboarding.OnboardingActivity
import com.dalnoren.hulitong.util.OnboardingPrefs
import com.dalnoren.hulitong.util.PrivacyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * The latest dialog is the privacy dialog, which LaunchActivity shows from onCreate on a first
     * run.
     */
    private fun privacyDialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun firstRunAgreesThenFinishesOnboarding() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val dialog = privacyDialog()
        val agree = dialog.findViewById<TextView>(R.id.btn_agree)
        // The agree button stays disabled until the consent checkbox is ticked.
        assertFalse(agree.isEnabled)

        dialog.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertTrue(PrivacyPrefs.isAgreed())

        // LaunchActivity starts onboarding through its result launcher, so the intent is recorded
        // as started for a result rather than as a plain start.
        val onboardIntent = shadowOf(launch).nextStartedActivityForResult
        assertEquals(OnboardingActivity::class.java.name, onboardIntent.intent.component!!.className)

        // Robolectric does not run started activities, so the test builds the onboarding activity
        // from the captured intent.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, onboardIntent.intent).setup().get()
        val pager = onboarding.findViewById<ViewPager2>(R.id.onboard_pager)
        val next = onboarding.findViewById<TextView>(R.id.onboard_next)
        // Three clicks on next move from page 0 to page 3. The looper is idled after each click so
        // the page change takes effect.
        repeat(3) { next.performClick(); ShadowLooper.idleMainLooper() }
        assertEquals(3, pager.currentItem)
        assertEquals(onboarding.getString(R.string.onboard_start), next.text.toString())
        // On that last page, next finishes onboarding with RESULT_OK and stores completion.
        next.performClick()
        assertTrue(onboarding.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).resultCode)
        assertTrue(OnboardingPrefs.isCompleted())

        // The result is delivered to the launcher by hand, which runs its callback, opens
        // MainActivity and finishes the launcher.
        shadowOf(launch).receiveResult(onboardIntent.intent, Activity.RESULT_OK, null)
        assertTrue(launch.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }

    @Test
    fun disagreeClosesTheApp() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Disagreeing finishes the launcher without storing agreement or starting any activity.
        privacyDialog().findViewById<TextView>(R.id.btn_disagree).performClick()
        assertTrue(launch.isFinishing)
        assertFalse(PrivacyPrefs.isAgreed())
        assertNull(shadowOf(launch).nextStartedActivity)
    }

    @Test
    fun skipAndBackBothCompleteOnboarding() {
        // The skip button and system back both finish onboarding. Only the back case also checks
        // for RESULT_OK.
        val skip = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        skip.findViewById<TextView>(R.id.onboard_skip).performClick()
        assertTrue(skip.isFinishing)
        assertTrue(OnboardingPrefs.isCompleted())

        val back = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(back).resultCode)
    }

    @Test
    fun laterRunSkipsPrivacyAndOnboarding() {
        // With both flags stored beforehand, LaunchActivity goes straight to MainActivity and
        // never shows a dialog.
        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(launch.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }
}
