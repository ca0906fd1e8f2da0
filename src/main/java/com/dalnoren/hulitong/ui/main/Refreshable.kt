/*
 * Lets a parent ask an embedded child to redraw after data changes.
 */
package com.dalnoren.hulitong.ui.main

/** 子 Fragment 暴露「数据已变更后需要重绘」的统一入口，供父容器嵌入后调用。 */
interface Refreshable {
    fun refreshData()
}
