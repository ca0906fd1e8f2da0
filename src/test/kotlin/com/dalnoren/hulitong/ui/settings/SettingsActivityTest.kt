/*
 * Opens SettingsActivity from the Family tab's foldable settings section and checks each of its
 * rows. The version text is checked first. The privacy row must open WebViewActivity titled with
 * the privacy string. The feedback dialog must close from its own button. Logout goes through a
 * confirmation: cancelling keeps the login, while confirming clears it and the nickname, shows a
 * toast and finishes with RESULT_OK.
 */
package com.dalnoren.hulitong.ui.settings

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.net.api.UserInfo
import com.dalnoren.hulitong.ui.main.FamilyFragment
import com.dalnoren.hulitong.ui.webview.WebViewActivity
import com.dalnoren.hulitong.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun familySettingsRowOpensSettingsWithPoliciesFeedbackAndLogout() {
        val family = FamilyFragment()
        val host = hostFragment(family).get()
        val root = family.requireView()
        val body = root.findViewById<View>(R.id.family_settings_body)
        // The settings section starts folded, and the fold row shows its body.
        assertEquals(View.GONE, body.visibility)
        root.findViewById<View>(R.id.family_settings_fold).performClick()
        assertEquals(View.VISIBLE, body.visibility)
        root.findViewById<View>(R.id.family_settings_about).performClick()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        assertEquals("当前版本 1.0.0", settings.findViewById<TextView>(R.id.tv_version).text.toString())

        settings.findViewById<View>(R.id.row_privacy).performClick()
        val web = shadowOf(settings).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, web).setup().get()
        // The web page's title comes from the intent the settings row built. It must match
        // privacy_policy_title.
        assertEquals(settings.getString(R.string.privacy_policy_title), page.findViewById<TextView>(R.id.tv_title).text.toString())

        settings.findViewById<View>(R.id.row_feedback).performClick()
        val feedback = ShadowDialog.getLatestDialog()
        assertTrue(feedback.isShowing)
        // The feedback dialog has its own layout. Its dismiss button is found through the dialog,
        // not the activity.
        feedback.findViewById<Button>(R.id.btn_feedback_dismiss).performClick()
        assertFalse(feedback.isShowing)

        // Signs in directly through UserPrefs with a user whose nickname is "小李". The logout below
        // then has a login to clear.
        UserPrefs.saveLogin("token", null, UserInfo("7", null, "13800001111", "小李", null))
        settings.findViewById<Button>(R.id.btn_logout).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling the confirmation keeps the login and leaves the screen open.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(UserPrefs.isLoggedIn())
        assertFalse(settings.isFinishing)

        settings.findViewById<Button>(R.id.btn_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(UserPrefs.isLoggedIn())
        // Logout resets the stored nickname to an empty string as well.
        assertEquals("", UserPrefs.nickname)
        assertEquals(settings.getString(R.string.login_logout_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)
        // The result code tells the screen that started settings that a logout happened.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
    }
}
