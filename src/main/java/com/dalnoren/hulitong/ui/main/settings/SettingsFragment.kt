/*
 * Builds the settings screen for the "mine" tab. In onViewCreated, four bind passes fill each row
 * of the inflated layout, all through the shared bindRow and bindSwitch helpers. Preference values
 * are read from MMKVStore under the companion keys and written back straight away, and only the
 * affected row's text is refreshed in place. Login state comes from UserPrefs. Clearing data and
 * logging out both go through a confirmation dialog and then rerun the bind passes they affect,
 * and the account header is also rebound on every resume.
 */
package com.dalnoren.hulitong.ui.main.settings

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.login.LoginActivity
import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.settings.AboutAppActivity
import com.dalnoren.hulitong.ui.settings.FeedbackDialogHelper
import com.dalnoren.hulitong.ui.settings.SettingsActivity
import com.dalnoren.hulitong.ui.webview.WebViewActivity
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.MMKVStore
import com.dalnoren.hulitong.util.MedicalSummaryBuilder
import com.dalnoren.hulitong.util.UserPrefs
import com.dalnoren.hulitong.util.WeeklyReportBuilder
import java.util.Calendar

/**
 * 我的 Tab - 设置入口
 *
 * 结构：
 *  1. 账号区（点击 → 账号设置页；未登录 → 登录页）
 *  2. 偏好设置（提醒时间、主题、字号、异常预警、用药提醒）
 *  3. 数据管理（导出周报、导出病历摘要、清空本地数据、退出登录）
 *  4. 关于区（关于 App、隐私、协议、意见反馈、版本）
 */
class SettingsFragment : Fragment() {

    /**
     * Keys and defaults for the values this screen keeps in MMKVStore. Every read passes the same
     * default, so a missing key shows as 09:00, the system theme or the normal font, and both
     * alert switches read true when unset.
     */
    companion object {
        private const val KEY_REMINDER_TIME = "reminder_time"
        private const val KEY_THEME_MODE = "theme_mode"                 // system / light / dark
        private const val KEY_FONT_SIZE = "font_size"                   // normal / large / xlarge
        private const val KEY_ALERT_ABNORMAL = "abnormal_alert"
        private const val KEY_ALERT_MED = "medication_alert"
        private const val DEFAULT_REMINDER_TIME = "09:00"
        private const val THEME_SYSTEM = "system"
        private const val THEME_LIGHT = "light"
        private const val THEME_DARK = "dark"
        private const val FONT_NORMAL = "normal"
        private const val FONT_LARGE = "large"
        private const val FONT_XLARGE = "xlarge"
    }

    /**
     * Inflates fragment_settings through TabFragmentShell together with the tab's background
     * drawable; every findViewById in the bind methods searches the view returned here.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = TabFragmentShell.inflateWrapped(
        inflater, container, R.layout.fragment_settings, R.drawable.bg_tab_settings
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_mine_title,
            R.string.tab_promo_mine_subtitle
        )
        // Each pass looks up only its own rows, so the four can run in any order; bindAccount and
        // bindPreferenceRows are also rerun later on their own to refresh parts of the screen.
        bindAccount(view)
        bindPreferenceRows(view)
        bindDataRows(view)
        bindAboutRows(view)
    }

    override fun onResume() {
        super.onResume()
        // Rebinds only the account header on each resume, so coming back from the login or account
        // screen shows the current login state; when the fragment has no view, view is null and
        // nothing happens.
        view?.let { bindAccount(it) }
    }

    // ==================== 账号 ====================

    private fun bindAccount(root: View) {
        val avatar = root.findViewById<TextView>(R.id.cfg_avatar)
        val nick = root.findViewById<TextView>(R.id.cfg_nick)
        val subtitle = root.findViewById<TextView>(R.id.cfg_subtitle)
        val actionBtn = root.findViewById<Button>(R.id.cfg_account_action)
        val rowLogout = root.findViewById<View>(R.id.cfg_row_logout)

        // The logged-in header uses the stored nickname, or the default nickname when that is
        // blank, and puts its first character in the avatar; for example, a nickname "Alex" shows
        // "A".
        if (UserPrefs.isLoggedIn()) {
            val nickname = UserPrefs.nickname.ifBlank { getString(R.string.cfg_default_nick) }
            nick.text = nickname
            avatar.text = nickname.take(1)
            // The phone number is passed through UserPrefs.maskPhone before it is formatted into
            // the subtitle.
            subtitle.text = getString(R.string.cfg_account_phone_fmt, UserPrefs.maskPhone(UserPrefs.userPhone))
            actionBtn.text = getString(R.string.cfg_account_manage)
            actionBtn.setOnClickListener {
                startActivity(Intent(requireContext(), SettingsActivity::class.java))
            }
            // The logout row is visible only while logged in. bindDataRows gives it a click
            // listener either way, so this visibility is what keeps logout out of reach when
            // logged out.
            rowLogout.visibility = View.VISIBLE
        } else {
            nick.text = getString(R.string.cfg_default_nick)
            avatar.text = getString(R.string.cfg_default_nick).take(1)
            subtitle.text = getString(R.string.cfg_account_phone_none)
            actionBtn.text = getString(R.string.cfg_account_login)
            actionBtn.setOnClickListener {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
            rowLogout.visibility = View.GONE
        }
    }

    // ==================== 偏好设置 ====================

    private fun bindPreferenceRows(root: View) {
        // 提醒时间
        val rowReminder = root.findViewById<View>(R.id.cfg_row_reminder_time)
        // Both the shown value and the picker's starting time read KEY_REMINDER_TIME. The click
        // re-reads the store instead of reusing the bound value, so after earlier picks the picker
        // opens at the latest saved time.
        bindRow(
            row = rowReminder,
            title = getString(R.string.cfg_pref_reminder_time),
            value = MMKVStore.getString(KEY_REMINDER_TIME, DEFAULT_REMINDER_TIME),
            showChevron = true,
            onClick = {
                val current = MMKVStore.getString(KEY_REMINDER_TIME, DEFAULT_REMINDER_TIME)
                showTimePicker(current) { picked ->
                    MMKVStore.putString(KEY_REMINDER_TIME, picked)
                    // The store is written first, then only this row's value text changes; nothing
                    // else on the screen is rebound.
                    updateRowValue(rowReminder, picked)
                }
            }
        )

        // 主题
        val rowTheme = root.findViewById<View>(R.id.cfg_row_theme)
        // The options and keys arrays share one order. Tapping the second item gives index 1,
        // which stores THEME_LIGHT, and themeDisplay turns that back into the label shown in the
        // row. Keep the two arrays aligned when adding a mode.
        bindRow(
            row = rowTheme,
            title = getString(R.string.cfg_pref_theme),
            value = themeDisplay(MMKVStore.getString(KEY_THEME_MODE, THEME_SYSTEM)),
            showChevron = true,
            onClick = {
                val options = arrayOf(
                    getString(R.string.cfg_pref_theme_system),
                    getString(R.string.cfg_pref_theme_light),
                    getString(R.string.cfg_pref_theme_dark)
                )
                val keys = arrayOf(THEME_SYSTEM, THEME_LIGHT, THEME_DARK)
                showPicker(getString(R.string.cfg_pref_theme), options) { i ->
                    val picked = keys[i]
                    MMKVStore.putString(KEY_THEME_MODE, picked)
                    updateRowValue(rowTheme, themeDisplay(picked))
                }
            }
        )

        // 字号
        val rowFont = root.findViewById<View>(R.id.cfg_row_font)
        // Uses the same index-to-key mapping as the theme row, storing FONT_NORMAL, FONT_LARGE or
        // FONT_XLARGE under KEY_FONT_SIZE.
        bindRow(
            row = rowFont,
            title = getString(R.string.cfg_pref_font),
            value = fontDisplay(MMKVStore.getString(KEY_FONT_SIZE, FONT_NORMAL)),
            showChevron = true,
            onClick = {
                val options = arrayOf(
                    getString(R.string.cfg_pref_font_normal),
                    getString(R.string.cfg_pref_font_large),
                    getString(R.string.cfg_pref_font_xlarge)
                )
                val keys = arrayOf(FONT_NORMAL, FONT_LARGE, FONT_XLARGE)
                showPicker(getString(R.string.cfg_pref_font), options) { i ->
                    val picked = keys[i]
                    MMKVStore.putString(KEY_FONT_SIZE, picked)
                    updateRowValue(rowFont, fontDisplay(picked))
                }
            }
        )

        // 异常预警开关
        val rowAbnormal = root.findViewById<View>(R.id.cfg_row_alert_abnormal)
        // Each toggle writes its new state straight to MMKVStore on change, with no confirmation
        // and no other side effect here.
        bindSwitch(
            row = rowAbnormal,
            title = getString(R.string.cfg_pref_alert_abnormal),
            initialChecked = MMKVStore.getBoolean(KEY_ALERT_ABNORMAL, true),
            onChange = { checked -> MMKVStore.putBoolean(KEY_ALERT_ABNORMAL, checked) }
        )

        // 用药提醒开关
        val rowMed = root.findViewById<View>(R.id.cfg_row_alert_med)
        bindSwitch(
            row = rowMed,
            title = getString(R.string.cfg_pref_alert_med),
            initialChecked = MMKVStore.getBoolean(KEY_ALERT_MED, true),
            onChange = { checked -> MMKVStore.putBoolean(KEY_ALERT_MED, checked) }
        )
    }

    // ==================== 数据管理 ====================

    private fun bindDataRows(root: View) {
        // 导出周报
        val rowReport = root.findViewById<View>(R.id.cfg_row_export_report)
        // WeeklyReportBuilder builds the report text each time the row is tapped, not when the row
        // is bound, and showTextDialog displays it.
        bindRow(
            row = rowReport,
            title = getString(R.string.cfg_data_export_report),
            showChevron = true,
            onClick = { showTextDialog(getString(R.string.weekly_report_title), WeeklyReportBuilder.build()) }
        )
        // 导出病历摘要
        val rowSummary = root.findViewById<View>(R.id.cfg_row_export_summary)
        bindRow(
            row = rowSummary,
            title = getString(R.string.cfg_data_export_summary),
            showChevron = true,
            onClick = { showTextDialog(getString(R.string.medical_summary_title), MedicalSummaryBuilder.build()) }
        )
        // 清空本地数据（带二次确认 + 刷新所有 Tab）
        val rowClear = root.findViewById<View>(R.id.cfg_row_clear)
        // The stores are cleared only from the positive button. The cancel button has a null
        // listener, so it just dismisses the dialog.
        bindRow(
            row = rowClear,
            title = getString(R.string.cfg_data_clear),
            showChevron = true,
            onClick = {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.cfg_data_clear_confirm_title)
                    .setMessage(R.string.cfg_data_clear_confirm_msg)
                    .setPositiveButton(R.string.cfg_data_clear_confirm_ok) { _, _ ->
                        MMKVStore.clear()
                        // Clearing UserPrefs along with MMKVStore also ends the login.
                        // refreshAllTabs runs only when the host activity is a MainActivity; with
                        // any other host, the as? cast yields null and the call is skipped.
                        UserPrefs.clear()
                        (activity as? MainActivity)?.refreshAllTabs()
                        Toast.makeText(requireContext(), R.string.cfg_data_clear_toast, Toast.LENGTH_SHORT).show()
                        // Rebinding switches the header to the logged-out state, hides the
                        // logout row and shows the cleared preference values.
                        bindAccount(root)
                        bindPreferenceRows(root)
                    }
                    .setNegativeButton(R.string.cfg_logout_confirm_cancel, null)
                    .show()
            }
        )
        // 退出登录
        val rowLogout = root.findViewById<View>(R.id.cfg_row_logout)
        // Logout clears only UserPrefs. Preferences kept in MMKVStore, such as theme and reminder
        // time, stay, so only the header is rebound afterwards.
        bindRow(
            row = rowLogout,
            title = getString(R.string.cfg_account_logout),
            showChevron = false,
            onClick = {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.cfg_logout_confirm_title)
                    .setMessage(R.string.cfg_logout_confirm_msg)
                    .setPositiveButton(R.string.cfg_logout_confirm_ok) { _, _ ->
                        UserPrefs.clear()
                        Toast.makeText(requireContext(), R.string.login_logout_toast, Toast.LENGTH_SHORT).show()
                        // bindAccount hides this row again, so logout cannot be tapped while
                        // logged out.
                        bindAccount(root)
                    }
                    .setNegativeButton(R.string.cfg_logout_confirm_cancel, null)
                    .show()
            }
        )
    }

    // ==================== 关于 ====================

    private fun bindAboutRows(root: View) {
        // 关于 App（跳转到独立页面）
        val rowAbout = root.findViewById<View>(R.id.cfg_row_about)
        bindRow(
            row = rowAbout,
            title = getString(R.string.cfg_about_app),
            showChevron = true,
            onClick = { startActivity(Intent(requireContext(), AboutAppActivity::class.java)) }
        )
        // 隐私政策（WebView）
        val rowPrivacy = root.findViewById<View>(R.id.cfg_row_privacy)
        // Both policy rows open a fixed address in WebViewActivity through openUrl, with the page
        // title taken from a string resource.
        bindRow(
            row = rowPrivacy,
            title = getString(R.string.cfg_about_privacy),
            showChevron = true,
            onClick = {
                openUrl("https://docs.example/agreement/APP_ID/privacy", getString(R.string.privacy_policy_title))
            }
        )
        // 用户协议（WebView）
        val rowAgreement = root.findViewById<View>(R.id.cfg_row_agreement)
        bindRow(
            row = rowAgreement,
            title = getString(R.string.cfg_about_agreement),
            showChevron = true,
            onClick = {
                openUrl("https://docs.example/agreement/APP_ID/user", getString(R.string.user_agreement_title))
            }
        )
        // 意见反馈（右侧说明文案为空时不显示）
        val feedbackHint = ""
        val rowFeedback = root.findViewById<View>(R.id.cfg_row_feedback)
        // takeIf turns an empty hint into null. bindRow hides the value view for null or empty, so
        // the row then shows only its title and chevron.
        bindRow(
            row = rowFeedback,
            title = getString(R.string.cfg_about_feedback),
            value = feedbackHint.takeIf { it.isNotEmpty() },
            showChevron = true,
            onClick = {
                FeedbackDialogHelper.show(requireContext())
            }
        )
        // 版本信息
        val rowVersion = root.findViewById<View>(R.id.cfg_row_version)
        // The version row gets no onClick, so bindRow removes any listener and marks the row
        // unclickable.
        bindRow(
            row = rowVersion,
            title = getString(R.string.cfg_about_version),
            value = getString(R.string.settings_version_format, getAppVersion()),
            showChevron = false
        )
    }

    /**
     * 获取真实应用版本（从 PackageManager 读取 versionName）
     */
    private fun getAppVersion(): String {
        // getPackageInfo with flags 0 reads this app's own package info. An exception or a null
        // versionName both give an empty string, which is then formatted into
        // settings_version_format.
        return try {
            @Suppress("DEPRECATION")
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    // ==================== Row 通用绑定 ====================

    private fun bindRow(
        row: View,
        title: String,
        value: String? = null,
        showChevron: Boolean = true,
        onClick: ((View) -> Unit)? = null
    ) {
        // Every row passed here must contain settings_row_title, settings_row_value and
        // settings_row_chevron children, because each lookup is dereferenced directly.
        row.findViewById<TextView>(R.id.settings_row_title).text = title
        val tvValue = row.findViewById<TextView>(R.id.settings_row_value)
        // A null or empty value hides the value view with GONE, so it takes no space. Any other
        // text makes it visible again, which also undoes an earlier hide when a row is rebound.
        if (value.isNullOrEmpty()) {
            tvValue.visibility = View.GONE
        } else {
            tvValue.visibility = View.VISIBLE
            tvValue.text = value
        }
        row.findViewById<View>(R.id.settings_row_chevron).visibility =
            if (showChevron) View.VISIBLE else View.GONE
        // A click passes the row itself to onClick. With no callback, the listener is cleared and
        // clickable is then set to false, so a rebind can turn a clickable row into a static one.
        if (onClick != null) {
            row.setOnClickListener { onClick(row) }
            row.isClickable = true
        } else {
            row.setOnClickListener(null)
            row.isClickable = false
        }
    }

    /** 更新某一行右侧值文字（用于选择后刷新） */
    fun updateRowValue(row: View, value: String) {
        // Forces the value view visible as well as setting its text, because bindRow may have
        // hidden it when the row was first bound without a value.
        row.findViewById<TextView>(R.id.settings_row_value).apply {
            visibility = View.VISIBLE
            text = value
        }
    }

    private fun bindSwitch(
        row: View, title: String, initialChecked: Boolean, onChange: (Boolean) -> Unit
    ) {
        row.findViewById<TextView>(R.id.settings_switch_title).text = title
        val sw = row.findViewById<SwitchCompat>(R.id.settings_switch_toggle)
        // 先清除旧监听，避免赋值初始值时误触发
        sw.setOnCheckedChangeListener(null)
        sw.isChecked = initialChecked
        // Because the listener is attached only after isChecked is set, rebinding after a data
        // clear shows the stored default on the switch without writing it back to MMKVStore. Only
        // later user toggles call onChange.
        sw.setOnCheckedChangeListener { _, checked -> onChange(checked) }
    }

    // ==================== 通用弹窗辅助 ====================

    private fun showTimePicker(initial: String, onPicked: (String) -> Unit) {
        // Parses "HH:mm": "09:00" splits into "09" and "00", giving hour 9 and minute 0. A part
        // that is missing or not a number falls back to the current clock, so "9" opens at hour 9
        // and the current minute.
        val parts = initial.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val m = parts.getOrNull(1)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.MINUTE)
        // The dialog runs in 24-hour mode and the result is zero-padded, so hour 7 minute 5 is
        // stored as "07:05", the same shape that is parsed above.
        TimePickerDialog(requireContext(), { _, hour, minute ->
            onPicked(String.format("%02d:%02d", hour, minute))
        }, h, m, true).show()
    }

    /**
     * which is the index of the tapped item in options. The dialog closes on a tap, and each
     * caller maps the index into its own key array.
     */
    private fun showPicker(title: String, options: Array<String>, onPicked: (Int) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setItems(options) { _, which -> onPicked(which) }
            .show()
    }

    /**
     * 显示文本内容弹窗（用于周报/病历摘要）
     */
    private fun showTextDialog(title: String, content: String) {
        // Converts 16dp to pixels; at a density of 2.0 this gives 32 px of padding on each side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val tv = TextView(requireContext()).apply {
            text = content
            setPadding(padding, padding, padding, padding)
            textSize = 13f
            setTextIsSelectable(true)
        }
        // Wrapping the TextView in a ScrollView lets long text scroll inside the dialog, and
        // selectable text allows copying just a part of it.
        val scroll = ScrollView(requireContext()).apply { addView(tv) }
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(scroll)
            .setPositiveButton(R.string.cfg_copy_all) { _, _ ->
                copyToClipboard(content)
                // Copy-all puts the full content string on the clipboard, whatever part of the
                // text is selected.
                Toast.makeText(requireContext(), R.string.cfg_copied_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.cfg_logout_confirm_cancel, null)
            .show()
    }

    private fun openUrl(url: String, title: String) {
        WebViewActivity.start(requireContext(), url, title)
    }

    private fun copyToClipboard(text: String) {
        // Sets the text as a plain-text clip labelled "text", replacing the current primary clip.
        val cb = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /**
     * Any value other than light or dark, including an unknown one, shows the system label, which
     * matches THEME_SYSTEM as the read default.
     */
    fun themeDisplay(mode: String): String = when (mode) {
        THEME_LIGHT -> getString(R.string.cfg_pref_theme_light)
        THEME_DARK -> getString(R.string.cfg_pref_theme_dark)
        else -> getString(R.string.cfg_pref_theme_system)
    }

    /**
     * Any value other than large or xlarge shows the normal label, which matches FONT_NORMAL as
     * the read default.
     */
    fun fontDisplay(size: String): String = when (size) {
        FONT_LARGE -> getString(R.string.cfg_pref_font_large)
        FONT_XLARGE -> getString(R.string.cfg_pref_font_xlarge)
        else -> getString(R.string.cfg_pref_font_normal)
    }
}
