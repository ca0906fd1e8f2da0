/*
 * Fills the about screen with the app name, installed version, publisher, introduction and
 * highlights text. A filing-number line is made visible and filled in only when that number is
 * non-blank.
 */
package com.dalnoren.hulitong.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dalnoren.hulitong.R

/**
 * 关于应用页面
 */
class AboutAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_app_name).text = getString(R.string.app_name)
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.about_app_version_fmt, getAppVersion())
        findViewById<TextView>(R.id.tv_publisher).text =
            getString(R.string.about_app_publisher_fmt, "Example Publisher")
        findViewById<TextView>(R.id.tv_intro).text = getString(R.string.about_app_intro)
        findViewById<TextView>(R.id.tv_highlights).text = getString(R.string.about_app_highlights)

        val icpTv = findViewById<TextView>(R.id.tv_icp)
        val icpNo = ""
        // Without this branch the ICP view keeps whatever visibility the layout gives it.
        if (icpNo.isNotBlank()) {
            icpTv.visibility = View.VISIBLE
            icpTv.text = getString(R.string.about_app_icp_fmt, icpNo)
        }
    }

    /**
     * Reads versionName of this app's own package. A null versionName or any exception yields an
     * empty string, so the version line still renders with nothing after the format text.
     */
    private fun getAppVersion(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
