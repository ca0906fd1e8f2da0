/*
 * Runs a timed session for one catalog task: an optional three-step countdown, then a count-up of
 * elapsed seconds shown on the timer ring, with pause and resume and a checkbox for each task tip.
 * A single Runnable on the main-looper handler drives every phase. It reposts itself each second
 * and acts on the shared phase, countdown and elapsedSec fields until onDestroy removes it. Ending
 * the session passes the task id, mood before, elapsed seconds, start time and checked tips as
 * extras to CompanionResultActivity and closes this screen.
 */
package com.dalnoren.hulitong.ui.main.companion

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.widget.CompanionTimerRingView
import com.dalnoren.hulitong.util.CompanionTask
import com.dalnoren.hulitong.util.CompanionTaskCatalog

class CompanionSessionActivity : AppCompatActivity() {
    private enum class Phase { COUNTDOWN, RUNNING, PAUSED }

    private lateinit var taskId: String
    private var moodBefore = ""
    private lateinit var ring: CompanionTimerRingView

    private val handler = Handler(Looper.getMainLooper())
    private var phase = Phase.COUNTDOWN
    private var countdown = 3
    private var elapsedSec = 0
    private var startedAt = 0L
    /**
     * One flag per tip position, set by the checkbox listeners and read in finishSession to list
     * the tips that were ticked.
     */
    private val checklistChecked = BooleanArray(3)

    /**
     * With the auto countdown, the first tick at 400 ms shows 3 and the next ticks show 2 and 1.
     * The tick at about 3.4 s switches to RUNNING, and elapsedSec first reaches 1 one second after
     * that.
     */
    private val tick = object : Runnable {
        override fun run() {
            when (phase) {
                Phase.COUNTDOWN -> {
                    if (countdown <= 0) {
                        phase = Phase.RUNNING
                        // The start time is taken when counting begins, so the countdown seconds
                        // are not part of the session.
                        startedAt = System.currentTimeMillis()
                        updateStateUi()
                        ring.setPausedState(false)
                        ring.setElapsed(elapsedSec, targetMin())
                    } else {
                        ring.setCountdown(countdown)
                        ring.animate().scaleX(1.12f).scaleY(1.12f).setDuration(180)
                            .setInterpolator(OvershootInterpolator())
                            .withEndAction {
                                ring.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                            }.start()
                        countdown -= 1
                    }
                }
                Phase.RUNNING -> {
                    elapsedSec += 1
                    ring.setElapsed(elapsedSec, targetMin())
                }
                Phase.PAUSED -> Unit
            }
            // Reposts even while paused, so resuming needs no new post, and the loop stops only
            // when onDestroy removes the callback.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companion_session)
        taskId = intent.getStringExtra(CompanionFlowExtras.EXTRA_TASK_ID).orEmpty()
        // Without a catalog task the screen closes at once, and returning here means the lateinit
        // ring and the handler loop are never set up.
        val task = CompanionTaskCatalog.byId(taskId) ?: run {
            finish()
            return
        }
        // A blank mood before is replaced with a fixed default literal, which is then passed on to
        // the result screen.
        moodBefore = intent.getStringExtra(CompanionFlowExtras.EXTRA_MOOD_BEFORE).orEmpty().ifBlank { "一般" }

        findViewById<View>(R.id.session_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.session_toolbar_title).text = task.title

        ring = findViewById(R.id.session_timer_ring)
        bindChecklist(task)
        updateStateUi()

        ring.setCountdown(countdown)
        findViewById<Button>(R.id.session_pause).setOnClickListener { togglePause(it as Button) }
        findViewById<Button>(R.id.session_end).setOnClickListener { finishSession() }

        // The countdown runs unless the caller passes false. Without it the session starts running
        // at once with elapsed 0, and the first count comes one second later.
        val autoStart = intent.getBooleanExtra(CompanionFlowExtras.EXTRA_AUTO_COUNTDOWN, true)
        if (autoStart) {
            phase = Phase.COUNTDOWN
            countdown = 3
            handler.postDelayed(tick, 400L)
        } else {
            phase = Phase.RUNNING
            startedAt = System.currentTimeMillis()
            ring.setElapsed(0, targetMin())
            handler.postDelayed(tick, 1000L)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    /**
     * Looks the task up again on each call and falls back to 15 minutes when the id is not in the
     * catalog.
     */
    private fun targetMin(): Int =
        CompanionTaskCatalog.byId(taskId)?.suggestMin ?: 15

    private fun bindChecklist(task: CompanionTask) {
        val container = findViewById<LinearLayout>(R.id.session_checklist)
        container.removeAllViews()
        task.tips.forEachIndexed { index, tip ->
            val box = CheckBox(this).apply {
                text = tip
                setOnCheckedChangeListener { _, checked ->
                    checklistChecked[index] = checked
                }
            }
            container.addView(box)
        }
    }

    private fun togglePause(pauseBtn: Button) {
        // Pause is ignored during the countdown, so counting can start only after the countdown
        // finishes.
        if (phase == Phase.COUNTDOWN) return
        if (phase == Phase.PAUSED) {
            phase = Phase.RUNNING
            pauseBtn.text = getString(R.string.companion_session_pause)
        } else {
            phase = Phase.PAUSED
            pauseBtn.text = getString(R.string.companion_session_resume)
        }
        ring.setPausedState(phase == Phase.PAUSED)
        findViewById<View>(R.id.session_pause_overlay).visibility =
            if (phase == Phase.PAUSED) View.VISIBLE else View.GONE
        updateStateUi()
        // On resume the ring is redrawn right away instead of waiting for the next tick.
        if (phase == Phase.RUNNING) {
            ring.setElapsed(elapsedSec, targetMin())
        }
    }

    private fun updateStateUi() {
        findViewById<TextView>(R.id.session_state_label).text = when (phase) {
            Phase.COUNTDOWN -> getString(R.string.companion_session_state_countdown)
            Phase.RUNNING -> getString(R.string.companion_session_state_running)
            Phase.PAUSED -> getString(R.string.companion_session_state_paused)
        }
    }

    private fun finishSession() {
        // The short-session notice does not block, and the flow goes on to the result screen
        // either way, where the time still counts as at least one minute.
        if (elapsedSec < 60) {
            Toast.makeText(this, R.string.companion_session_too_short, Toast.LENGTH_SHORT).show()
        }
        // startedAt is still zero only if the session ends before the countdown finishes.
        // elapsedSec is also zero then, so the start time becomes the current time.
        if (startedAt == 0L) {
            startedAt = System.currentTimeMillis() - elapsedSec * 1000L
        }
        // Keeps the tips whose box is ticked, in tip order, joined with an enumeration comma, so
        // tips a, b and c with the first and third ticked give a、c. The size check skips tips
        // beyond the flag array.
        val checklistDone = CompanionTaskCatalog.byId(taskId)?.tips
            ?.filterIndexed { i, _ -> i < checklistChecked.size && checklistChecked[i] }
            ?.joinToString("、").orEmpty()
        val intent = Intent(this, CompanionResultActivity::class.java).apply {
            putExtra(CompanionFlowExtras.EXTRA_TASK_ID, taskId)
            putExtra(CompanionFlowExtras.EXTRA_MOOD_BEFORE, moodBefore)
            putExtra(CompanionFlowExtras.EXTRA_ELAPSED_SEC, elapsedSec)
            putExtra(CompanionFlowExtras.EXTRA_STARTED_AT, startedAt)
            putExtra(CompanionFlowExtras.EXTRA_CHECKLIST_DONE, checklistDone)
        }
        // Finishing this screen after starting the result screen lets onDestroy remove the tick,
        // so the session timer stops.
        startActivity(intent)
        finish()
    }
}
