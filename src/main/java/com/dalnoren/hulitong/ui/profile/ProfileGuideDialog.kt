/*
 * Shows a non-cancelable Material alert dialog with a custom layout. Each of its two buttons
 * dismisses the dialog and then runs its own callback.
 */
package com.dalnoren.hulitong.ui.profile

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dalnoren.hulitong.R

/**
 * 用户首次进入时的档案引导弹窗。
 *
 * [onLater]：用户选择"稍后"
 * [onGo]：用户选择"去填写" → 跳转档案编辑页
 */
object ProfileGuideDialog {

    fun show(
        activity: AppCompatActivity,
        onLater: () -> Unit,
        onGo: () -> Unit
    ) {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_profile_guide, null)

        // With setCancelable(false), back presses and outside taps do nothing, so the dialog
        // closes only through btn_later or btn_go.
        val dialog: AlertDialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        view.findViewById<View>(R.id.btn_later).setOnClickListener {
            dialog.dismiss()
            onLater()
        }

        view.findViewById<View>(R.id.btn_go).setOnClickListener {
            dialog.dismiss()
            onGo()
        }

        dialog.show()
    }
}
