/*
 * Shows the outcome of a finished companion session and stores it as a CompanionRecord. onCreate
 * reads the task id, mood before, elapsed seconds, start time and checked tips from the intent
 * extras. It rounds the time to whole minutes and lets the user pick a mood after, redrawing the
 * comparison and closing texts on each pick. Saving builds the record note from the checked tips
 * and the typed note, adds the record and returns RESULT_OK, while back and discard close the
 * screen without storing anything.
 */
package com.dalnoren.hulitong.ui.main.companion

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.CompanionRecord
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.CompanionTaskCatalog
import java.util.UUID

class CompanionResultActivity : AppCompatActivity() {
    private lateinit var taskTitle: String
    private lateinit var moodBefore: String
    private var moodAfter = ""
    private var elapsedSec = 0
    private var startedAt = 0L
    private var checklistNote = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companion_result)

        val taskId = intent.getStringExtra(CompanionFlowExtras.EXTRA_TASK_ID).orEmpty()
        // An unknown or missing task id closes the screen before any lateinit field is set, and
        // the return stops onCreate so nothing below reads those fields.
        val task = CompanionTaskCatalog.byId(taskId) ?: run {
            finish()
            return
        }
        taskTitle = task.title
        moodBefore = intent.getStringExtra(CompanionFlowExtras.EXTRA_MOOD_BEFORE).orEmpty()
        elapsedSec = intent.getIntExtra(CompanionFlowExtras.EXTRA_ELAPSED_SEC, 0)
        // Falls back to the current time when no start time was passed.
        startedAt = intent.getLongExtra(CompanionFlowExtras.EXTRA_STARTED_AT, System.currentTimeMillis())
        checklistNote = intent.getStringExtra(CompanionFlowExtras.EXTRA_CHECKLIST_DONE).orEmpty()

        // Whole minutes, rounded down but never below one: 59 s gives 1 and 150 s gives 2. The
        // same value is shown here, used in the closing text and saved in the record.
        val durationMin = maxOf(1, elapsedSec / 60)
        findViewById<TextView>(R.id.result_duration).text =
            getString(R.string.companion_result_duration_fmt, durationMin)

        updateMoodTexts(durationMin)

        val moodAfterHost = findViewById<LinearLayout>(R.id.result_mood_after)
        // Re-binds the chips after every pick so they reflect the current mood
        fun refreshAfter() {
            CompanionMoodChips.bind(this, moodAfterHost, moodAfter) { mood ->
                moodAfter = mood
                updateMoodTexts(durationMin)
                refreshAfter()
            }
        }
        refreshAfter()

        findViewById<View>(R.id.result_back).setOnClickListener { finish() }
        findViewById<View>(R.id.result_discard).setOnClickListener { finish() }
        findViewById<Button>(R.id.result_save).setOnClickListener { save(durationMin) }
    }

    private fun updateMoodTexts(durationMin: Int) {
        // A dash is shown while no after-mood has been picked, and moodAfter itself stays blank
        // until save.
        val afterDisplay = moodAfter.ifBlank { "—" }
        findViewById<TextView>(R.id.result_mood_compare).text =
            getString(R.string.companion_result_mood_compare_fmt, moodBefore, afterDisplay)
        findViewById<TextView>(R.id.result_closing).text = getString(
            R.string.companion_result_closing_fmt,
            taskTitle,
            durationMin,
            moodBefore,
            moodAfter.ifBlank { "—" }
        )
    }

    private fun save(durationMin: Int) {
        // Saving without a pick stores a fixed default mood rather than a blank one.
        if (moodAfter.isBlank()) moodAfter = "开心"
        val note = findViewById<EditText>(R.id.result_note).text?.toString()?.trim().orEmpty()
        // The note always starts with a fixed prefix, then a segment for the checked tips, then
        // the trimmed user note. Each part is joined with a full-width semicolon and left out when
        // blank, so with no tips and no note only the prefix remains.
        val recordNote = buildString {
            append("我")
            if (checklistNote.isNotBlank()) append("；做到：$checklistNote")
            if (note.isNotBlank()) append("；$note")
        }
        CompanionRecordStore.add(
            CompanionRecord(
                UUID.randomUUID().toString(),
                CareFlowStore.todayKey(),
                taskTitle,
                durationMin,
                moodBefore,
                moodAfter,
                recordNote,
                startedAt,
                System.currentTimeMillis()
            )
        )
        // Only this path sets RESULT_OK, so closing through back or discard leaves the caller with
        // the default canceled result.
        setResult(RESULT_OK)
        finish()
    }
}
