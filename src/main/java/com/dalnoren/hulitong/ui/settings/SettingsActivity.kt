/*
 * Settings screen that opens the privacy policy and user agreement in WebViewActivity, shows the
 * feedback dialog, displays the installed version and handles logout. Logout goes through a
 * confirmation dialog. Only its positive button clears UserPrefs, reports RESULT_OK and closes the
 * screen; the negative button has no listener and just dismisses the dialog.
 */
package com.dalnoren.hulitong.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.webview.WebViewActivity
import com.dalnoren.hulitong.util.UserPrefs

/**
 * 配置页面
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Each document row hands WebViewActivity a fixed address and a localized title string.
        findViewById<View>(R.id.row_privacy).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://app.example/agreement/APP_ID/privacy",
                getString(R.string.privacy_policy_title)
            )
        }
        findViewById<View>(R.id.row_agreement).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://app.example/agreement/APP_ID/user",
                getString(R.string.user_agreement_title)
            )
        }
        findViewById<View>(R.id.row_feedback).setOnClickListener {
            // The activity is passed as the dialog's context, and a new dialog is built on every
            // tap.
            FeedbackDialogHelper.show(this)
        }

        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.settings_version_format, getAppVersion())

        findViewById<Button>(R.id.btn_logout).setOnClickListener {
            showLogoutConfirmDialog()
        }
    }

    private fun showLogoutConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logout_confirm_title)
            .setMessage(R.string.logout_confirm_message)
            .setPositiveButton(R.string.login_exit_account) { _, _ ->
                UserPrefs.clear()
                Toast.makeText(this, R.string.login_logout_toast, Toast.LENGTH_SHORT).show()
                // Must come before finish, or the result code would not reach the activity that
                // started this one for a result.
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(R.string.logout_cancel, null)
            .show()
    }

    private fun getAppVersion(): String {
        return try {
            // A null versionName or any exception gives an empty string, so the version label
            // still shows its format text.
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
