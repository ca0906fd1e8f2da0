/*
 * Builds and shows a non-cancelable consent dialog from one inflated layout. Two text links open
 * pages in WebViewActivity, and a checkbox enables or disables the agree button. The agree and
 * disagree buttons each dismiss the dialog and then run their matching callback. All listeners are
 * attached to the same inflated view before the dialog is shown.
 */
package com.dalnoren.hulitong.ui.privacy

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.webview.WebViewActivity

/**
 * 隐私声明弹窗
 */
object PrivacyGuideDialog {

    /**
     * 显示隐私声明弹窗
     *
     * @param onAgreed 用户同意后的回调
     * @param onDisagreed 用户不同意后的回调
     */
    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit
    ) {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_privacy_guide, null)

        // 隐私政策超链接
        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://app.example/agreement/YOUR_APP_ID/privacy",
                activity.getString(R.string.privacy_policy_title)
            )
        }

        // 用户协议超链接
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://app.example/agreement/YOUR_APP_ID/user",
                activity.getString(R.string.user_agreement_title)
            )
        }

        // Both views come from the same inflated layout, so the checkbox listener below can change
        // the button directly.
        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<TextView>(R.id.btn_agree)

        // 勾选框切换时实时更新按钮状态
        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            btnAgree.isEnabled = isChecked
            // The checked-change listener only runs when the box is toggled, so the button's state
            // before the first toggle comes from the layout.
            btnAgree.alpha = if (isChecked) 1.0f else 0.5f
        }

        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(view)
            setCancelable(false) // 不可点击外部取消
            // The window is styled after setContentView; window can be null, in which case the
            // background and size are left unchanged.
            window?.apply {
                setBackgroundDrawableResource(R.drawable.bg_dialog_rounded)
                val screenWidth = activity.resources.displayMetrics.widthPixels
                // The width is 90% of the screen, truncated; for example, 1080 px wide gives 972
                // px, and the height wraps the content.
                setLayout(
                    (screenWidth * 0.9).toInt(),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }

        // 同意按钮
        btnAgree.setOnClickListener {
            // The dialog is dismissed before the callback runs, so the callback can finish the
            // activity or start another screen without the dialog still attached.
            dialog.dismiss()
            onAgreed()
        }

        // 拒绝按钮
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()
    }
}
