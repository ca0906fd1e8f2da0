/*
 * Sets the status bar to the page background colour and adds the light-status-bar flag so its
 * icons draw dark.
 */
package com.dalnoren.hulitong.ui.widget

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import com.dalnoren.hulitong.R

/** 主界面窗口外观：状态栏与标签页同色，深色图标。 */
object TabBarUi {

    fun applyMainWindow(activity: Activity) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.page_background)
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility =
            activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
