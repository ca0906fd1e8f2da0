/*
 * Shows a checklist of cognitive assessment questions, keeps the ticked question ids in a
 * CognitiveAssessmentViewModel whose LiveData drives a live score and level badge, and shows a
 * card with the latest assessment from CognitiveAssessmentStore. onCreate fixes the order: views
 * are bound before rows are inflated into the container, and rows exist before loadSavedResult
 * walks questionRows. Both a tap on a row and a restore update the row view and the ViewModel
 * together. Submitting calls the ViewModel, reloads the card from the store and then reads the
 * current LiveData values into a dialog.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.CognitiveAssessmentStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CognitiveAssessmentActivity : AppCompatActivity() {

    private val viewModel: CognitiveAssessmentViewModel by viewModels()

    private lateinit var tvScore: TextView
    private lateinit var tvLevelBadge: TextView
    private lateinit var btnSubmit: Button
    private lateinit var questionsContainer: LinearLayout

    private lateinit var cardSavedResult: View
    private lateinit var tvSavedTime: TextView
    private lateinit var tvSavedLevel: TextView
    private lateinit var tvSavedScore: TextView
    private lateinit var tvSavedSuggestion: TextView

    /**
     * Pairs each inflated row with its question, so a question id can be mapped back to its
     * checkbox view.
     */
    data class QuestionRow(
        val row: View,
        val checkbox: View,
        val title: TextView,
        val question: CognitiveAssessmentStore.Question
    )

    /**
     * Holds one entry per question, in the ViewModel's order, and is filled only by
     * setupQuestions.
     */
    private lateinit var questionRows: List<QuestionRow>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cognitive_assessment)

        bindViews()
        setupQuestions()
        setupBack()
        setupSubmit()
        observeViewModel()
        loadSavedResult()
    }

    private fun bindViews() {
        tvScore = findViewById(R.id.tv_score)
        tvLevelBadge = findViewById(R.id.tv_level_badge)
        btnSubmit = findViewById(R.id.btn_submit)
        questionsContainer = findViewById(R.id.ll_questions_container)

        cardSavedResult = findViewById(R.id.card_saved_result)
        tvSavedTime = findViewById(R.id.tv_saved_time)
        tvSavedLevel = findViewById(R.id.tv_saved_level)
        tvSavedScore = findViewById(R.id.tv_saved_score)
        tvSavedSuggestion = findViewById(R.id.tv_saved_suggestion)
    }

    private fun setupQuestions() {
        val inflater = LayoutInflater.from(this)
        // Each row is inflated with its container as parent but not attached, so the container's
        // layout params apply; it is then added explicitly below.
        questionRows = viewModel.questions.map { q ->
            val item = inflater.inflate(
                R.layout.item_cognitive_question,
                questionsContainer,
                false
            ) as LinearLayout

            val checkbox = item.findViewById<View>(R.id.checkbox)
            val tvTitle = item.findViewById<TextView>(R.id.tv_q_title)

            tvTitle.setText(q.titleRes)
            // A retained ViewModel (after rotation) keeps its ticks, so rows start from its set.
            checkbox.isSelected = viewModel.checkedIds.value?.contains(q.id) == true

            item.setOnClickListener {
                // The row's selected state and the ViewModel are flipped in the same click, so the
                // tick shown matches the id set used for scoring.
                checkbox.isSelected = !checkbox.isSelected
                viewModel.toggleChecked(q.id)
            }

            questionsContainer.addView(item)

            QuestionRow(
                row = item,
                checkbox = checkbox,
                title = tvTitle,
                question = q
            )
        }
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupSubmit() {
        btnSubmit.setOnClickListener {
            viewModel.submit()
            // 提交完成后刷新一下本地摘要卡片
            loadSavedResult()
            showResultDialog()
        }
    }

    private fun observeViewModel() {
        viewModel.totalScore.observe(this) {
            tvScore.text = it.toString()
        }

        viewModel.level.observe(this) { levelText ->
            tvLevelBadge.text = levelText
            // Matches the level text against the current locale's strings; any other text leaves
            // the badge background unchanged.
            when (levelText) {
                getString(R.string.cognitive_level_good) -> tvLevelBadge.setBackgroundResource(R.drawable.bg_risk_low)
                getString(R.string.cognitive_level_mild) -> tvLevelBadge.setBackgroundResource(R.drawable.bg_risk_mid)
                getString(R.string.cognitive_level_obvious) -> tvLevelBadge.setBackgroundResource(R.drawable.bg_risk_high)
            }
        }
    }

    /**
     * With no saved assessment, the card is hidden and current ticks are left alone.
     */
    private fun loadSavedResult() {
        val saved: CognitiveAssessmentStore.CognitiveAssessment? = CognitiveAssessmentStore.getLatestAssessment()
        if (saved == null) {
            cardSavedResult.visibility = View.GONE
            return
        }

        // 把上次勾选恢复到 ViewModel + UI
        questionRows.forEach { it.checkbox.isSelected = false; viewModel.setChecked(it.question.id, false) }
        saved.checkedIds.forEach { id ->
            viewModel.setChecked(id, true)
            questionRows.find { it.question.id == id }?.checkbox?.isSelected = true
        }

        cardSavedResult.visibility = View.VISIBLE
        tvSavedTime.text = getString(
            R.string.cognitive_saved_card_time,
            formatDateTime(saved.createdAt)
        )
        tvSavedLevel.text = saved.level
        tvSavedScore.text = getString(R.string.cognitive_saved_card_score, saved.totalScore)
        tvSavedSuggestion.text = getSuggestionText(saved.level)
    }

    private fun formatDateTime(timeMillis: Long): String {
        // Prints month, day, hour and minute with no year, in the default locale and time zone.
        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timeMillis))
    }

    /**
     * The stored level text yields a suggestion only if it equals one of the current locale's
     * level strings; otherwise the suggestion is empty.
     */
    private fun getSuggestionText(level: String): String {
        return when (level) {
            getString(R.string.cognitive_level_good) -> getString(R.string.cognitive_suggestion_good)
            getString(R.string.cognitive_level_mild) -> getString(R.string.cognitive_suggestion_mild)
            getString(R.string.cognitive_level_obvious) -> getString(R.string.cognitive_suggestion_obvious)
            else -> ""
        }
    }

    private fun showResultDialog() {
        // If either LiveData has not emitted yet, the dialog shows 0 and an empty level.
        val score = viewModel.totalScore.value ?: 0
        val level = viewModel.level.value ?: ""
        AlertDialog.Builder(this)
            .setTitle(R.string.cognitive_result_title)
            .setMessage(getString(R.string.cognitive_result_msg, score, level))
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .setCancelable(true)
            .show()
    }
}
