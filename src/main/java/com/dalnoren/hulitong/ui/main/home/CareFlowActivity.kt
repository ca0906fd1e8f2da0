/*
 * Shows one card for each entry in CareFlowCatalog.flowDefs, matched by index to the layout roots
 * in cardRootIds, so the two lists must stay in the same order. Each card's checklist ticks and
 * note are restored from CareFlowStore for today and written back to it. setupCards wires every
 * card once in onCreate. toggleCard and collapseAllCardsExcept keep at most one card body visible,
 * and updateCardSubtitle re-reads the checked count from the store after each tick and on expand.
 * A bottom button opens AbnormalEventActivity, and its label is rebuilt from
 * AbnormalEventStore.getCount.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AbnormalEventStore
import com.dalnoren.hulitong.util.CareFlowCatalog
import com.dalnoren.hulitong.util.CareFlowStore

/**
 * 护理流程页。
 *
 * 排版：返回箭头 / 4 张可手风琴卡 / 底部一颗"异常（N）"按钮。
 *
 * 卡交互：单击展开/收起，同一时刻只展开 1 张；勾选后副标题实时刷新。
 *
 * 底部按钮点击 → startActivity(AbnormalEventActivity)。
 * 按钮 label 实时反映 AbnormalEventStore.getCount()（0 条显示「异常」，>0 显示「异常（N）」）；
 * onResume 重拉，从详情页返回能即时刷新。
 */
class CareFlowActivity : AppCompatActivity() {

    // 当前展开的卡 ID。同一时刻只允许 1 张展开。
    private var expandedFlowId: String? = null

    // 静态定义表
    private val flowDefs: List<CareFlowCatalog.FlowDef> by lazy { CareFlowCatalog.flowDefs }

    // 卡片根 id，与 flowDefs 同顺序
    private val cardRootIds = intArrayOf(
        R.id.flow_morning,
        R.id.flow_medication,
        R.id.flow_night,
        R.id.flow_visit
    )

    /**
     * setContentView must run before any findViewById, and setupCards must run before the label
     * refresh only because it reads the same inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_flow)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        setupCards()
        setupAbnormalButton()
        updateAbnormalButtonLabel()
    }

    private fun setupCards() {
        // The index pairs each def with cardRootIds[idx]; if a root view is not found, that def is
        // skipped and gets no card.
        flowDefs.forEachIndexed { idx, def ->
            val rootView = findViewById<View>(cardRootIds[idx]) ?: return@forEachIndexed
            val llHeader = rootView.findViewById<View>(R.id.ll_header)
            val tvTitle = rootView.findViewById<TextView>(R.id.tv_title)
            val tvSubtitle = rootView.findViewById<TextView>(R.id.tv_subtitle)
            val btnToggle = rootView.findViewById<TextView>(R.id.btn_toggle)
            val llBody = rootView.findViewById<View>(R.id.ll_body)
            val llChecklist = rootView.findViewById<LinearLayout>(R.id.ll_checklist_container)
            val etNote = rootView.findViewById<EditText>(R.id.et_note)
            val btnSaveNote = rootView.findViewById<Button>(R.id.btn_save_note)

            // 标题（用静态资源名字）
            tvTitle.text = getString(def.titleRes)
            tvSubtitle.text = getString(def.subtitleRes)

            // 渲染勾选项（根据 CareFlowStore 的当日状态恢复）
            val todayState = CareFlowStore.getTodayState(def.flowId)
            // Clearing first means the container only ever holds the rows built here, even if the
            // layout already had children.
            llChecklist.removeAllViews()
            def.itemResList.forEachIndexed { itemIdx, res ->
                val cb = CheckBox(this).apply {
                    text = getString(res)
                    // The restored state is set before the listener is attached, so restoring
                    // ticks does not call toggleCheck and write back to the store.
                    isChecked = todayState.checkedIndices.contains(itemIdx)
                    setOnCheckedChangeListener { _, checked ->
                        CareFlowStore.toggleCheck(def.flowId, itemIdx, checked)
                        // The store is written first, then the subtitle reads the count back: with
                        // two of five items ticked, ticking a third shows count 3, total 5.
                        updateCardSubtitle(def, tvSubtitle)
                    }
                }
                llChecklist.addView(cb)
            }

            // 备注
            etNote.setText(todayState.note)

            // 默认收起
            llBody.visibility = View.GONE
            // The card starts collapsed; toggleCard decides from this GONE visibility that the
            // first tap should expand.
            btnToggle.text = getString(R.string.care_flow_expand)

            // 点击 header / toggle → 展开/收起
            val toggle = {
                toggleCard(def, llBody, btnToggle, tvSubtitle)
            }
            llHeader.setOnClickListener { toggle() }
            // The header and the button share one closure. If the intent's "flow_id" extra equals
            // this flowId, the card opens at start; a missing extra is null and matches no card.
            btnToggle.setOnClickListener { toggle() }
            // 从「此刻」时间线进入时展开对应流程
            if (def.flowId == intent.getStringExtra("flow_id")) toggle()

            // 保存备注
            btnSaveNote.setOnClickListener {
                // The note is trimmed and stored only when this button is pressed; typing alone
                // writes nothing to CareFlowStore.
                val text = etNote.text.toString().trim()
                CareFlowStore.saveNote(def.flowId, text)
                Toast.makeText(this, R.string.care_flow_note_saved, Toast.LENGTH_SHORT).show()
            }

            // 初始副标题
            updateCardSubtitle(def, tvSubtitle)
        }
    }

    // 切换展开/收起。同一时间只允许 1 张展开。
    private fun toggleCard(
        def: CareFlowCatalog.FlowDef,
        llBody: View,
        btnToggle: TextView,
        tvSubtitle: TextView
    ) {
        // The decision comes from the body's visibility, not from expandedFlowId, so the view
        // state is what counts.
        val willExpand = llBody.visibility != View.VISIBLE
        if (willExpand) {
            // Other cards are hidden before this one is shown, keeping the one-open rule.
            collapseAllCardsExcept(def.flowId)
            llBody.visibility = View.VISIBLE
            btnToggle.text = getString(R.string.care_flow_collapse)
            expandedFlowId = def.flowId
            // 展开时刷新副标题
            updateCardSubtitle(def, tvSubtitle)
        } else {
            llBody.visibility = View.GONE
            btnToggle.text = getString(R.string.care_flow_expand)
            // The id is cleared only if it still names this card; otherwise a later expansion has
            // already replaced it.
            if (expandedFlowId == def.flowId) expandedFlowId = null
        }
    }

    // 收起除当前卡片外的所有卡片
    private fun collapseAllCardsExcept(keepFlowId: String) {
        flowDefs.forEachIndexed { idx, def ->
            if (def.flowId == keepFlowId) return@forEachIndexed
            // Cards whose views are missing are skipped instead of failing.
            val rootView = findViewById<View>(cardRootIds[idx]) ?: return@forEachIndexed
            val llBody = rootView.findViewById<View>(R.id.ll_body) ?: return@forEachIndexed
            val btnToggle = rootView.findViewById<TextView>(R.id.btn_toggle) ?: return@forEachIndexed
            llBody.visibility = View.GONE
            btnToggle.text = getString(R.string.care_flow_expand)
        }
    }

    // 刷新副标题：今日已勾选数 / 总项数
    private fun updateCardSubtitle(def: CareFlowCatalog.FlowDef, tvSubtitle: TextView) {
        // The count comes from today's store state and the total from the static item list, for
        // example 2 ticked of 4 gives arguments (2, 4).
        val count = CareFlowStore.getTodayCheckedCount(def.flowId)
        val total = def.itemResList.size
        tvSubtitle.text = getString(R.string.care_flow_subtitle_format, count, total)
    }

    // -------------------- 底部「异常（N）」按钮 --------------------
    private fun setupAbnormalButton() {
        // The label is not changed here; onResume refreshes it when this screen comes back.
        findViewById<Button>(R.id.btn_care_flow_abnormal).setOnClickListener {
            startActivity(Intent(this, AbnormalEventActivity::class.java))
        }
    }

    /** 按 AbnormalEventStore 当前总条数刷新 label：0 条 → "异常"，>0 → "异常（N）"。 */
    private fun updateAbnormalButtonLabel() {
        val btn = findViewById<Button>(R.id.btn_care_flow_abnormal)
        val count = AbnormalEventStore.getCount()
        // A count of 3 gives "异常（3）". A count of 0 or below takes the resource text with "（N）"
        // removed.
        btn.text = if (count > 0) {
            "异常（$count）"
        } else {
            // 资源文本含 "（N）"，0 条时去掉括号和数字
            getString(R.string.care_flow_abnormal_btn).replace("（N）", "")
        }
    }

    /**
     * onResume also runs right after onCreate, so on first launch the label is computed twice.
     */
    override fun onResume() {
        super.onResume()
        // 从 AbnormalEventActivity 返回时刷新计数
        updateAbnormalButtonLabel()
    }
}
