/*
 * Shows a medical summary text built by MedicalSummaryBuilder and lets the user copy it to the
 * clipboard. The text is built into tvSummaryContent once in onCreate. The copy button reads back
 * whatever that view shows.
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
import com.dalnoren.hulitong.util.MedicalSummaryBuilder

/**
 * 医疗摘要 Activity
 *
 * 功能：
 * - 顶部返回键 + 标题
 * - 中央展示 MedicalSummaryBuilder 生成的摘要文本
 * - 底部 Button「复制摘要」：复制到剪贴板 + Toast 提示
 */
class MedicalSummaryActivity : AppCompatActivity() {

    private lateinit var tvSummaryContent: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medical_summary)

        bindViews()
        setupBack()
        setupCopyButton()
        renderSummary()
    }

    private fun bindViews() {
        tvSummaryContent = findViewById(R.id.tv_summary_content)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupCopyButton() {
        findViewById<Button>(R.id.btn_copy_summary).setOnClickListener {
            onCopySummary()
        }
    }

    private fun renderSummary() {
        // This is called only from onCreate, so the text is not rebuilt while the screen stays
        // open.
        tvSummaryContent.text = MedicalSummaryBuilder.build()
    }

    private fun onCopySummary() {
        val content = tvSummaryContent.text?.toString().orEmpty()
        // Blank text returns quietly: no clip is set and no toast is shown.
        if (content.isBlank()) return

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // medical_summary is only the clip's label. The copied content is the text shown on
        // screen.
        clipboard.setPrimaryClip(ClipData.newPlainText("medical_summary", content))
        Toast.makeText(this, R.string.medical_summary_copied, Toast.LENGTH_SHORT).show()
    }
}
