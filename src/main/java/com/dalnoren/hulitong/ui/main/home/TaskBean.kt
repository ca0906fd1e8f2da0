package com.dalnoren.hulitong.ui.main.home

// ─── 数据模型 ──────────────────────────────────────────────────────────

data class TaskBean(
    val titleRes: Int,
    val iconRes: Int,
    val isChecked: Boolean = false
)
