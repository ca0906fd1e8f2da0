package com.dalnoren.hulitong.ui.main.now

/** 首页统计小药丸的数据 */
data class NowChips(
    val medChecked: Int,
    val medTotal: Int,
    val taskChecked: Int,
    val taskTotal: Int,
    val waterMl: Int,
    val abnormalCount: Int,
)
