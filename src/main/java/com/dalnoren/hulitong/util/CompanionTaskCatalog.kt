/*
 * Defines six companion activities as a fixed in-memory list. Each activity has an id, a suggested
 * duration in minutes, a mood hint, an intro line, tips and a drawable resource. Callers can read
 * the whole list in its declared order, look up one activity by id, or get a short tip line for
 * one activity. Nothing here changes at runtime.
 */
package com.dalnoren.hulitong.util

import com.dalnoren.hulitong.R

object CompanionTaskCatalog {
    /**
     * Ids must stay unique, because byId returns the first match and would never reach a later
     * entry with the same id.
     */
    private val all = listOf(
        CompanionTask(
            id = "walk",
            title = "散步",
            suggestMin = 20,
            moodHint = "陪伴后心情 +1",
            brief = "慢走一小段，边走边聊今天的小事。",
            tips = listOf("穿好防滑鞋", "带好水杯", "选光线好的路线"),
            iconRes = R.drawable.ic_task_running
        ),
        CompanionTask(
            id = "read",
            title = "读报",
            suggestMin = 15,
            moodHint = "陪伴后心情 +1",
            brief = "读一段新闻或家常，让长辈听见外面的世界。",
            tips = listOf("调大字号", "准备老花镜", "选安静角落"),
            iconRes = R.drawable.ic_icon_document
        ),
        CompanionTask(
            id = "shop",
            title = "代购",
            suggestMin = 30,
            moodHint = "实用陪伴",
            brief = "一起列清单、核对价格，让长辈有参与感。",
            tips = listOf("写下要买的 3 样", "带上购物袋", "留好小票备查"),
            iconRes = R.drawable.ic_task_inbox
        ),
        CompanionTask(
            id = "greet",
            title = "问候",
            suggestMin = 10,
            moodHint = "关系 +1",
            brief = "真诚问候 + 倾听，比时长更重要。",
            tips = listOf("眼神交流", "问一句睡眠", "复述长辈的话表示听见"),
            iconRes = R.drawable.ic_task_people
        ),
        CompanionTask(
            id = "meal",
            title = "一起吃饭",
            suggestMin = 25,
            moodHint = "食欲关注",
            brief = "同桌用餐，注意咀嚼和饮水。",
            tips = listOf("量少多样", "少盐少油", "饭后散步 5 分钟"),
            iconRes = R.drawable.ic_task_meal
        ),
        CompanionTask(
            id = "music",
            title = "一起听歌",
            suggestMin = 20,
            moodHint = "情绪舒缓",
            brief = "放熟悉的老歌，跟着节拍轻轻晃一晃。",
            tips = listOf("音量适中", "准备 2–3 首备选", "观察是否厌倦"),
            iconRes = R.drawable.ic_task_activity
        )
    )

    fun getAll(): List<CompanionTask> = all
    /**
     * Returns null for an id that is not in the list, for example "swim".
     */
    fun byId(id: String): CompanionTask? = all.firstOrNull { it.id == id }
    /**
     * Only the first two tips are used. For "walk" this gives "穿好防滑鞋 · 带好水杯". A task with one tip
     * gives just that tip, and a task with no tips gives an empty string.
     */
    fun tipsSummary(task: CompanionTask): String = task.tips.take(2).joinToString(" · ")
}
