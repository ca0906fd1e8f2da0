/*
 * Drives the settings tab through Robolectric, one scenario per test. The first covers the
 * reminder time and medication alert: both are saved, read back by a second tab instance, reset to
 * defaults by clearing data, and then the About screen shows its version. The second covers
 * signing in through LoginActivity's phone check and logging out again. The third covers the
 * weekly report dialog and its copy to the clipboard. Every confirmation goes through positive(),
 * which needs the dialog to be open already.
 */
package com.dalnoren.hulitong.ui.main.settings

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.text
import com.dalnoren.hulitong.ui.login.LoginActivity
import com.dalnoren.hulitong.ui.settings.AboutAppActivity
import com.dalnoren.hulitong.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    /**
     * Each call hosts a new SettingsFragment in its own activity and returns that controller with
     * the fragment's root view. A second call therefore shows only what was read from storage. The
     * controller gives access to the host's started intents and its lifecycle.
     */
    private fun start(): Pair<ActivityController<AppCompatActivity>, View> {
        val tab = SettingsFragment()
        return hostFragment(tab) to tab.requireView()
    }

    /**
     * Acts on whatever dialog Robolectric recorded last, so it must follow the click that opened
     * the dialog. Idling the main looper lets the confirm handler's posted work finish before the
     * caller asserts.
     */
    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun preferencesAreStoredAndAboutOpens() {
        val (controller, root) = start()
        val reminder = root.findViewById<View>(R.id.cfg_row_reminder_time)
        assertEquals("09:00", reminder.text(R.id.settings_row_value))
        reminder.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(7, 5)
        positive()
        assertEquals("07:05", reminder.text(R.id.settings_row_value))

        val medAlert = root.findViewById<View>(R.id.cfg_row_alert_med).findViewById<SwitchCompat>(R.id.settings_switch_toggle)
        assertTrue(medAlert.isChecked)
        // Clicking the SwitchCompat toggles it from checked to unchecked. The second screen reads
        // that back as off.
        medAlert.performClick()

        // A new screen reads both back from storage.
        val again = start().second
        assertEquals("07:05", again.findViewById<View>(R.id.cfg_row_reminder_time).text(R.id.settings_row_value))
        assertFalse(again.findViewById<View>(R.id.cfg_row_alert_med).findViewById<SwitchCompat>(R.id.settings_switch_toggle).isChecked)
        // Clearing local data shows the defaults at once.
        root.findViewById<View>(R.id.cfg_row_clear).performClick()
        positive()
        assertEquals("09:00", reminder.text(R.id.settings_row_value))
        assertTrue(medAlert.isChecked)

        root.findViewById<View>(R.id.cfg_row_about).performClick()
        // nextStartedActivity hands back the next intent the host activity recorded as started.
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(AboutAppActivity::class.java.name, intent.component!!.className)
        // Builds the About screen from the very intent the tab produced, so any extras it carries
        // are used.
        val about = Robolectric.buildActivity(AboutAppActivity::class.java, intent).setup().get()
        assertEquals("版本 1.0.0", about.findViewById<TextView>(R.id.tv_version).text.toString())
    }

    @Test
    fun signsInThroughLoginThenLogsOut() {
        val (controller, root) = start()
        val logout = root.findViewById<View>(R.id.cfg_row_logout)
        // The logout row stays hidden while nobody is signed in.
        assertEquals(View.GONE, logout.visibility)
        root.findViewById<View>(R.id.cfg_account_action).performClick()
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        val phone = login.findViewById<EditText>(R.id.et_login_phone)
        // Seven digits are rejected with a toast and nothing is stored. The eleven-digit number
        // below is accepted and LoginActivity finishes.
        phone.setText("1381234")
        login.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(login.getString(R.string.login_phone_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(UserPrefs.isLoggedIn())
        phone.setText("13812345678")
        login.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(login.isFinishing)

        // Back on the tab, the header shows the signed-in account.
        controller.pause().resume()
        // The masked number keeps the first three and last four digits: 13812345678 becomes
        // 138****5678.
        assertEquals("手机号 138****5678", root.text(R.id.cfg_subtitle))
        assertEquals(View.VISIBLE, logout.visibility)
        logout.performClick()
        positive()
        assertFalse(UserPrefs.isLoggedIn())
        assertEquals(root.context.getString(R.string.cfg_account_phone_none), root.text(R.id.cfg_subtitle))
        assertEquals(View.GONE, logout.visibility)
    }

    @Test
    fun weeklyReportIsShownAndCopied() {
        val (_, root) = start()
        root.findViewById<View>(R.id.cfg_row_export_report).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The report dialog's content is a ScrollView whose first child is the TextView holding
        // the report text.
        val shown = ((shadowOf(dialog).view as ScrollView).getChildAt(0) as TextView).text.toString()
        assertTrue(shown.isNotBlank())
        positive()
        // The copy happens when the dialog is confirmed. The clipboard then holds exactly the text
        // that was shown.
        val clip = (root.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(shown, clip.getItemAt(0).text.toString())
        assertEquals(root.context.getString(R.string.cfg_copied_toast), ShadowToast.getTextOfLatestToast())
    }
}
