/*
 * Decides where a launch goes. Without a stored privacy agreement it shows the privacy dialog.
 * Agreeing stores the flag and continues, and disagreeing closes the activity. Once agreed, a
 * completed onboarding goes straight to MainActivity. Otherwise onboarding is started for a
 * result, and only RESULT_OK leads on to MainActivity.
 */
package com.dalnoren.hulitong.ui.launch

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.dalnoren.hulitong.ui.main.MainActivity
import com.dalnoren.hulitong.ui.onboarding.OnboardingActivity
import com.dalnoren.hulitong.ui.privacy.PrivacyGuideDialog
import com.dalnoren.hulitong.util.OnboardingPrefs
import com.dalnoren.hulitong.util.PrivacyPrefs

/** 启动入口：首次运行先同意隐私声明，再看引导页，然后进入主页。 */
class LaunchActivity : AppCompatActivity() {

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts. Any result other than RESULT_OK, such as the user leaving
     * onboarding another way, closes the app instead of opening the main page.
     */
    private val onboarding = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) openMain() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When restored from saved state, the flow is skipped so the dialog or onboarding is not
        // started a second time. An onboarding result still arrives through the launcher
        // registered above.
        if (savedInstanceState != null) return
        if (PrivacyPrefs.isAgreed()) {
            afterPrivacy()
        } else {
            PrivacyGuideDialog.show(
                this,
                onAgreed = {
                    PrivacyPrefs.markAgreed()
                    afterPrivacy()
                },
                onDisagreed = { finish() }
            )
        }
    }

    private fun afterPrivacy() {
        if (OnboardingPrefs.isCompleted()) openMain() else onboarding.launch(OnboardingActivity.intent(this))
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing here keeps this routing screen off the back stack, so Back from the main page
        // does not return to it.
        finish()
    }
}
