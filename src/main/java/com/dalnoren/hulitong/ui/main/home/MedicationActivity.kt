/*
 * Hosts MedicationFragment in med_host_container, under a back button that finishes the activity.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.MedicationFragment

/**
 * 用药管理 Activity
 *
 * 内部复用 [MedicationFragment] 承载用药管理界面。
 */
class MedicationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medication)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // 首次创建时放入 MedicationFragment
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.med_host_container, MedicationFragment())
                .commit()
        }
    }
}
