/*
 * Runs a fall-risk questionnaire: each question from the view model becomes a tappable row whose
 * selected state mirrors the view model's checked set, and the live total score and risk level are
 * observed into the header. On submit, the view model's submit runs first. The latest assessment
 * is then read from FallAssessmentStore to refill the saved-result card and re-tick the rows, and
 * a dialog shows the result. The calls in onCreate must keep their order, because rows need bound
 * views and loadSavedResult reads questionRows.
 */
package com.dalnoren.hulitong.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.FallAssessmentStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FallAssessmentActivity : AppCompatActivity() {

    private val viewModel: FallAssessmentViewModel by viewModels()

    private lateinit var tvScore: TextView
    private lateinit var tvRiskBadge: TextView
    private lateinit var btnSubmit: View
    private lateinit var questionsContainer: LinearLayout

    private lateinit var cardSavedResult: View
    private lateinit var tvSavedTime: TextView
    private lateinit var tvSavedLevel: TextView
    private lateinit var tvSavedScore: TextView
    private lateinit var tvSavedSuggestion: TextView

    /**
     * Assigned only in setupQuestions. Because it is lateinit, touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var questionRows: List<QuestionRow>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fall_assessment)

        bindViews()
        setupQuestions()
        setupBack()
        setupSubmit()
        observeViewModel()
        loadSavedResult()
    }

    private fun bindViews() {
        tvScore = findViewById(R.id.tv_score)
        tvRiskBadge = findViewById(R.id.tv_risk_badge)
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

        // Builds one row per question in question order. Each row is inflated with attachToRoot
        // false, so the addView below attaches it exactly once.
        questionRows = viewModel.questions.map { q ->
            val row = inflater.inflate(
                R.layout.item_fall_question,
                questionsContainer,
                false
            ) as LinearLayout

            val cb = row.findViewById<View>(R.id.checkbox)
            val tvTitle = row.findViewById<TextView>(R.id.tv_q_title)

            tvTitle.setText(q.titleRes)
            // A retained view model (after rotation) keeps its ticks, so rows start from its set.
            cb.isSelected = viewModel.checkedIds.value?.contains(q.id) == true

            // Nothing observes checkedIds to redraw the rows, so the row's selected flag and the
            // view model are flipped together here by hand to stay in step.
            row.setOnClickListener {
                cb.isSelected = !cb.isSelected
                viewModel.toggleChecked(q.id)
            }

            questionsContainer.addView(row)

            QuestionRow(row = row, checkbox = cb, title = tvTitle, question = q)
        }
    }

    private fun setupBack() {
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupSubmit() {
        btnSubmit.setOnClickListener {
            // loadSavedResult runs after submit, so it reads the store as it stands after submit.
            // The dialog comes last, so it shows the score and level after the checked set has
            // been rebuilt from that record.
            viewModel.submit()
            loadSavedResult()
            showResultDialog()
        }
    }

    private fun observeViewModel() {
        viewModel.totalScore.observe(this) { score ->
            tvScore.text = score.toString()
        }

        viewModel.riskLevel.observe(this) { level ->
            tvRiskBadge.text = level

            // Levels are matched against localized string resources. A level matching none of them
            // gets no else branch and keeps its previous background.
            when (level) {
                getString(R.string.fall_risk_low) -> {
                    tvRiskBadge.setBackgroundResource(R.drawable.bg_risk_low)
                }
                getString(R.string.fall_risk_mid) -> {
                    tvRiskBadge.setBackgroundResource(R.drawable.bg_risk_mid)
                }
                getString(R.string.fall_risk_high) -> {
                    tvRiskBadge.setBackgroundResource(R.drawable.bg_risk_high)
                }
            }
        }
    }

    private fun loadSavedResult() {
        val saved = FallAssessmentStore.getLatestAssessment()

        // With no stored assessment, the card is hidden and the current ticks are left as they
        // are.
        if (saved == null) {
            cardSavedResult.visibility = View.GONE
            return
        }

        // 回显勾选：先清空再设定
        questionRows.forEach { it.checkbox.isSelected = false; viewModel.setChecked(it.question.id, false) }
        // A saved id that matches no question is still set in the view model. firstOrNull then
        // returns null, so no checkbox is ticked for it.
        saved.checkedIds.forEach { id ->
            viewModel.setChecked(id, true)
            questionRows.firstOrNull { it.question.id == id }?.checkbox?.isSelected = true
        }

        cardSavedResult.visibility = View.VISIBLE

        tvSavedTime.text = getString(
            R.string.fall_saved_card_time,
            formatDateTime(saved.createdAt)
        )
        tvSavedLevel.text = saved.riskLevel
        tvSavedScore.text = getString(
            R.string.fall_saved_card_score,
            saved.totalScore
        )
        tvSavedSuggestion.text = getSuggestionText(saved.riskLevel)
    }

    private fun formatDateTime(timestamp: Long): String {
        // Reads the value as epoch milliseconds and shows month-day and hour:minute in the default
        // time zone, with no year.
        return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
            .format(Date(timestamp))
    }


    private fun getSuggestionText(level: String?): String {
        // A null level, or one outside the three resources, gives an empty suggestion.
        return when (level) {
            getString(R.string.fall_risk_low) ->
                getString(R.string.fall_suggestion_low)

            getString(R.string.fall_risk_mid) ->
                getString(R.string.fall_suggestion_mid)

            getString(R.string.fall_risk_high) ->
                getString(R.string.fall_suggestion_high)

            else -> ""
        }
    }


    private fun showResultDialog() {
        // Falls back to 0 and an empty level if the LiveData holds no value yet.
        val score = viewModel.totalScore.value ?: 0
        val level = viewModel.riskLevel.value ?: ""

        // The dialog is not cancelable, so its OK button is the only way out, and pressing it
        // closes the activity.
        AlertDialog.Builder(this)
            .setTitle(R.string.fall_result_title)
            .setMessage(getString(R.string.fall_result_msg, score, level))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Pairs each inflated row with its question, so loadSavedResult can find a checkbox by
     * question id.
     */
    data class QuestionRow(
        val row: View,
        val checkbox: View,
        val title: TextView,
        val question: FallAssessmentStore.Question
    )
}
