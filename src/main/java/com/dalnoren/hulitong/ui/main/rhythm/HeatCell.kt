package com.dalnoren.hulitong.ui.main.rhythm

/** 热力图单日单元格数据。*/
data class HeatCell(val checked: Int, val total: Int, val percent: Int)
