/*
 * Builds and shows a new feedback dialog from an inflated layout on each call. If a contact email
 * is set, it is displayed with a button that copies it to the clipboard; otherwise the whole email
 * row is hidden. A separate button closes the dialog.
 */
package com.dalnoren.hulitong.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.dalnoren.hulitong.R

/** 用户反馈弹窗 */
object FeedbackDialogHelper {

    fun show(context: Context) {
        // No parent is passed here; the dialog takes the view as its content once setView attaches
        // it.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null, false)
        val emailRow: View = view.findViewById(R.id.feedback_email_row)
        val emailTv: TextView = view.findViewById(R.id.tv_feedback_email)
        val btnCopy: Button = view.findViewById(R.id.btn_feedback_copy)
        val btnDismiss: Button = view.findViewById(R.id.btn_feedback_dismiss)

        val email = ""
        if (email.isEmpty()) {
            emailRow.visibility = View.GONE
        } else {
            emailTv.text = email
            btnCopy.setOnClickListener {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The plain-text clip labelled feedback_email replaces the current clipboard
                // content, then a short toast confirms the copy.
                cm.setPrimaryClip(ClipData.newPlainText("feedback_email", email))
                Toast.makeText(context, R.string.feedback_email_copied, Toast.LENGTH_SHORT).show()
            }
        }

        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .create()
        dialog.show()
        // Wired after create because the listener needs the dialog instance in order to dismiss
        // it.
        btnDismiss.setOnClickListener { dialog.dismiss() }
    }
}
