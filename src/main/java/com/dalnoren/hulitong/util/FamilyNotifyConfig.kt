package com.dalnoren.hulitong.util

/** 收哪些看护提醒 */
data class FamilyNotifyConfig(
    val watchBp: Boolean = true,
    val watchMood: Boolean = true,
    val watchMed: Boolean = true,
)
