/*
 * Shows a swipeable intro of four pages and keeps a row of dot indicators and the main button's
 * label in step with the current page. onCreate finds the views, attaches the adapter, builds one
 * dot per page and highlights the first, then registers the page, button and back handlers. Every
 * exit path runs through finishOnboarding, so the completion flag and RESULT_OK are set the same
 * way however the user leaves.
 */
package com.dalnoren.hulitong.ui.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.OnboardingPrefs

/**
 * 首次启动引导页。
 *
 * 4 页插图；顶部跳过、底部圆点 + 下一步/开始使用，末页主按钮即完成引导。
 * 跳过、返回键或末页主按钮都会写入 [OnboardingPrefs] 完成标记。
 */
class OnboardingActivity : AppCompatActivity() {

    companion object {
        /**
         * Explicit intent for launching this screen; the caller gets RESULT_OK back once
         * onboarding finishes.
         */
        fun intent(context: Context): Intent = Intent(context, OnboardingActivity::class.java)
    }

    /**
     * Built on first use in onCreate; list order is page order, and lastIndex (3 for four pages)
     * decides where the button switches to the start label and where a tap finishes.
     */
    private val pages by lazy {
        listOf(
            OnboardingPage(R.drawable.img_onboard_duty, R.string.onboard_duty_title, R.string.onboard_duty_subtitle),
            OnboardingPage(R.drawable.img_onboard_meds, R.string.onboard_meds_title, R.string.onboard_meds_subtitle),
            OnboardingPage(R.drawable.img_onboard_records, R.string.onboard_records_title, R.string.onboard_records_subtitle),
            OnboardingPage(R.drawable.img_onboard_mine, R.string.onboard_mine_title, R.string.onboard_mine_subtitle),
        )
    }

    private lateinit var pager: ViewPager2
    private lateinit var dots: LinearLayout
    private lateinit var btnNext: TextView
    private lateinit var btnSkip: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        pager = findViewById(R.id.onboard_pager)
        dots = findViewById(R.id.onboard_dots)
        btnNext = findViewById(R.id.onboard_next)
        btnSkip = findViewById(R.id.onboard_skip)

        // buildDots must run before updateDots, because updateDots only restyles dots that already
        // exist; updateDots(0) gives the first page its active dot up front.
        pager.adapter = OnboardingPagerAdapter(pages)
        buildDots(pages.size)
        updateDots(0)

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateDots(position)
                // With four pages, position 3 shows onboard_start and positions 0 to 2 show
                // onboard_next.
                btnNext.setText(
                    if (position == pages.lastIndex) R.string.onboard_start else R.string.onboard_next,
                )
            }
        })

        btnSkip.setOnClickListener { finishOnboarding() }
        btnNext.setOnClickListener {
            // On pages 0 to 2 a tap moves forward one page; on the last page the same tap
            // completes onboarding.
            if (pager.currentItem < pages.lastIndex) {
                pager.setCurrentItem(pager.currentItem + 1)
            } else {
                finishOnboarding()
            }
        }
        // This callback is tied to the activity's lifecycle and enabled from the start, so back
        // never returns to an earlier page and always finishes onboarding.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finishOnboarding()
        })
    }

    /** 按页数生成底部圆点指示器，圆点尺寸取自 dimens。 */
    private fun buildDots(count: Int) {
        // Clearing first means a repeated call replaces the dots rather than adding more.
        dots.removeAllViews()
        val size = resources.getDimensionPixelSize(R.dimen.onboard_dot_size)
        val gap = resources.getDimensionPixelSize(R.dimen.onboard_dot_gap)
        repeat(count) {
            dots.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    // The gap is added after every dot, including the last one.
                    marginEnd = gap
                }
                background = ContextCompat.getDrawable(context, R.drawable.bg_onboard_dot_inactive)
            })
        }
    }

    private fun updateDots(selected: Int) {
        // Each dot is reset, so exactly one is active when selected is in range and none are
        // active otherwise.
        for (i in 0 until dots.childCount) {
            dots.getChildAt(i).background = ContextCompat.getDrawable(
                this,
                if (i == selected) R.drawable.bg_onboard_dot_active else R.drawable.bg_onboard_dot_inactive,
            )
        }
    }

    /** 标记完成并设置结果码后关闭本页。 */
    private fun finishOnboarding() {
        // The flag is written before finish(), so it is recorded even though this screen closes
        // right after.
        OnboardingPrefs.markCompleted()
        setResult(Activity.RESULT_OK)
        finish()
    }
}
