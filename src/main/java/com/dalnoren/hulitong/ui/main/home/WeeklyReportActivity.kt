/*
 * Shows the weekly report text from WeeklyReportBuilder and lets the user copy it to the
 * clipboard. onCreate inflates the layout before looking up views, binds the text view before
 * rendering into it, and wires the back and copy buttons. The report is built once per creation,
 * and copying takes whatever text is shown.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.WeeklyReportBuilder

class WeeklyReportActivity : AppCompatActivity() {

    /**
     * lateinit, so it must be bound before renderReport or onCopyReport touch it.
     */
    private lateinit var tvReportContent: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_report)

        bindViews()
        setupBack()
        setupCopyButton()
        // Must come after bindViews, or the lateinit field is read before it is set.
        renderReport()
    }

    private fun bindViews() {
        tvReportContent = findViewById(R.id.tv_report_content)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupCopyButton() {
        findViewById<Button>(R.id.btn_copy_report).setOnClickListener {
            onCopyReport()
        }
    }

    private fun renderReport() {
        tvReportContent.text = WeeklyReportBuilder.build()
    }

    private fun onCopyReport() {
        val text = tvReportContent.text?.toString().orEmpty()
        // A blank report puts nothing on the clipboard and shows no toast.
        if (text.isBlank()) return
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "weekly_report" is only the clip's label; the copied content is the displayed text.
        cm.setPrimaryClip(ClipData.newPlainText("weekly_report", text))
        Toast.makeText(this, R.string.weekly_report_copied, Toast.LENGTH_SHORT).show()
    }
}
