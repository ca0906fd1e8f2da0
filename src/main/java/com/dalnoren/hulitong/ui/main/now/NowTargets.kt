/*
 * Closed set of eight singleton click destinations for a NodeState; a when over them needs no else
 * branch.
 */
package com.dalnoren.hulitong.ui.main.now

/** NodeState 的点击目标 */
sealed class NowTargets {
    object CARE_MORNING : NowTargets()
    object CARE_NIGHT : NowTargets()
    object MED_MORNING : NowTargets()
    object MED_NOON : NowTargets()
    object MED_EVENING : NowTargets()
    object VITALS_INLINE : NowTargets()
    object OBS_INLINE : NowTargets()
    object APPOINTMENT : NowTargets()
}
