/*
 * Holds the Intent extra keys passed between the companion screens; the task id key carries the
 * chosen task into the brief screen.
 */
package com.dalnoren.hulitong.ui.main.companion

object CompanionFlowExtras {
    const val EXTRA_TASK_ID = "extra_companion_task_id"
    const val EXTRA_AUTO_COUNTDOWN = "extra_companion_auto_countdown"
    const val EXTRA_MOOD_BEFORE = "extra_companion_mood_before"
    const val EXTRA_CHECKLIST_DONE = "extra_companion_checklist_done"
    const val EXTRA_STARTED_AT = "extra_companion_started_at"
    const val EXTRA_ELAPSED_SEC = "extra_companion_elapsed_sec"
}
