/*
 * Holds a fixed, in-code catalog of four care flows. Each flow pairs a string id with Android
 * string resource ids for its title, its subtitle and its ordered step texts. find does a linear
 * lookup by id. CareFlowStore calls find to size a flow, so these ids have to equal its FlowKey
 * constants.
 */
package com.dalnoren.hulitong.util

import com.dalnoren.hulitong.R

/**
 * 护理流程目录 — 含时段、标题、步骤列表
 */
object CareFlowCatalog {

    /**
     * Holds resource ids rather than text, so titles and steps are resolved against the app's
     * resources when displayed. A step's position in itemResList is its index, and itemCount
     * counts that list.
     */
    data class FlowDef(
        val flowId: String,
        val titleRes: Int,
        val subtitleRes: Int,
        val itemResList: List<Int>
    ) {
        /**
         * Computed on each access from the list length; for example, "morning" has six step
         * resources and yields 6.
         */
        val itemCount: Int get() = itemResList.size
    }

    /**
     * The ids "morning", "medication", "night" and "visit" match CareFlowStore.FlowKey. find
     * returns the first match, so a duplicated flowId would hide any later entry that has the same
     * id.
     */
    val flowDefs: List<FlowDef> = listOf(
        FlowDef(
            flowId = "morning",
            titleRes = R.string.care_flow_morning_title,
            subtitleRes = R.string.care_flow_morning_subtitle,
            itemResList = listOf(
                R.string.care_flow_morning_item_1,
                R.string.care_flow_morning_item_2,
                R.string.care_flow_morning_item_3,
                R.string.care_flow_morning_item_4,
                R.string.care_flow_morning_item_5,
                R.string.care_flow_morning_item_6
            )
        ),
        FlowDef(
            flowId = "medication",
            titleRes = R.string.care_flow_medication_title,
            subtitleRes = R.string.care_flow_medication_subtitle,
            itemResList = listOf(
                R.string.care_flow_medication_item_1,
                R.string.care_flow_medication_item_2,
                R.string.care_flow_medication_item_3,
                R.string.care_flow_medication_item_4,
                R.string.care_flow_medication_item_5
            )
        ),
        FlowDef(
            flowId = "night",
            titleRes = R.string.care_flow_night_title,
            subtitleRes = R.string.care_flow_night_subtitle,
            itemResList = listOf(
                R.string.care_flow_night_item_1,
                R.string.care_flow_night_item_2,
                R.string.care_flow_night_item_3,
                R.string.care_flow_night_item_4,
                R.string.care_flow_night_item_5
            )
        ),
        FlowDef(
            flowId = "visit",
            titleRes = R.string.care_flow_visit_title,
            subtitleRes = R.string.care_flow_visit_subtitle,
            itemResList = listOf(
                R.string.care_flow_visit_item_1,
                R.string.care_flow_visit_item_2,
                R.string.care_flow_visit_item_3,
                R.string.care_flow_visit_item_4,
                R.string.care_flow_visit_item_5
            )
        )
    )

    /** 根据 flowId 查找 FlowDef */
    fun find(flowId: String): FlowDef? = flowDefs.find { it.flowId == flowId }
}
