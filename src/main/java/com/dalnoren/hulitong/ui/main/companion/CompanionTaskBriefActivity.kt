/*
 * Shows one companion task's brief and requires a "before" mood pick before the session screen can
 * be opened. The task id comes from the launching intent and is looked up in CompanionTaskCatalog;
 * with no match the screen closes at once, otherwise title, meta line, description and a bulleted
 * tips list are filled in. Mood chips write into moodBefore, which the start button checks and
 * then forwards with the task id and an auto-countdown flag to CompanionSessionActivity.
 */
package com.dalnoren.hulitong.ui.main.companion

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.CompanionTaskCatalog

class CompanionTaskBriefActivity : AppCompatActivity() {

    /**
     * An empty value means no mood is chosen yet, and the start button refuses to continue while
     * it is blank.
     */
    private var moodBefore: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companion_task_brief)

        // orEmpty turns a missing extra into an empty string so byId always gets a non-null id; a
        // null result then ends the screen before any view is bound.
        val taskId = intent.getStringExtra(CompanionFlowExtras.EXTRA_TASK_ID).orEmpty()
        val task = CompanionTaskCatalog.byId(taskId)
        if (task == null) {
            finish()
            return
        }

        findViewById<View>(R.id.brief_back).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.brief_task_icon).setImageResource(task.iconRes)
        findViewById<TextView>(R.id.brief_task_title).text = task.title
        findViewById<TextView>(R.id.brief_task_meta).text =
            getString(R.string.companion_brief_meta_fmt, task.suggestMin, task.moodHint)
        findViewById<TextView>(R.id.brief_task_desc).text = task.brief

        val tipsList = findViewById<LinearLayout>(R.id.brief_tips_list)
        // Clears existing children so only this task's tips appear in the list.
        tipsList.removeAllViews()
        val density = resources.displayMetrics.density
        for (line in task.tips) {
            val tv = TextView(this).apply {
                text = "• $line"
                textSize = 14f
                // Converts 4dp of top spacing to pixels, e.g. a density of 2.75 gives 11px.
                setPadding(0, (4 * density).toInt(), 0, 0)
                setTextColor(getColor(R.color.text_secondary))
            }
            tipsList.addView(tv)
        }

        val moodBeforeRow = findViewById<LinearLayout>(R.id.brief_mood_before)
        // Rebinds the mood chips so the new selection is shown after each pick.
        fun refreshMood() {
            // The callback stores the new pick in moodBefore before rebinding, so the next bind
            // receives the updated selection.
            CompanionMoodChips.bind(this, moodBeforeRow, moodBefore) { moodBefore = it; refreshMood() }
        }
        refreshMood()

        findViewById<Button>(R.id.brief_start).setOnClickListener {
            if (moodBefore.isBlank()) {
                Toast.makeText(this, R.string.companion_brief_mood_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // This screen is not finished here, so going back from the session returns to the
            // brief.
            startActivity(
                Intent(this, CompanionSessionActivity::class.java).apply {
                    putExtra(CompanionFlowExtras.EXTRA_TASK_ID, taskId)
                    putExtra(CompanionFlowExtras.EXTRA_MOOD_BEFORE, moodBefore)
                    putExtra(CompanionFlowExtras.EXTRA_AUTO_COUNTDOWN, true)
                },
            )
        }
    }
}
