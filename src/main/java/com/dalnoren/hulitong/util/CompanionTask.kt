package com.dalnoren.hulitong.util

/**
 * Static data for one companion activity; iconRes holds a drawable resource id.
 */
data class CompanionTask(
    val id: String,
    val title: String,        // 散步/读报/代购/问候...
    val suggestMin: Int,      // 建议时长
    val moodHint: String,     // 心情影响的提示
    val brief: String,        // 介绍词
    val tips: List<String>,   // 小贴士
    val iconRes: Int          // 图标
)
