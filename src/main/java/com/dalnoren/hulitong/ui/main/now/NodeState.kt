package com.dalnoren.hulitong.ui.main.now

import androidx.annotation.StringRes

/** Now 页的一个节点 */
data class NodeState(
    val id: Int,
    val time: String,
    val type: NodeType,
    @StringRes val titleRes: Int,
    val done: Boolean,
    /** 路由目标 */
    val target: NowTargets,
    // 默认子标题
    @StringRes val subtitleRes: Int? = null,
    // 格式化子标题，参数为 subtitleArg（及 subtitleTotal，如看护流程的项数）
    @StringRes val subtitleFmtRes: Int? = null,
    val subtitleArg: Int = 0,
    val subtitleTotal: Int = 0,
)
