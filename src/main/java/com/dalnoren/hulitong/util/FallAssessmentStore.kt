/*
 * Keeps a newest-first history of fall-risk assessments as one Gson JSON array under a single
 * MMKVStore key, and supplies the fixed ten-question list and the rule that turns a count of
 * checked questions into a risk level. Every change loads the full list through getAllAssessments,
 * edits it in memory and writes the whole array back through saveList, so there is no cached copy
 * to keep in step. Same-day checks compare local yyyy-MM-dd strings of createdAt with today's
 * date.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalnoren.hulitong.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 跌倒风险本地评估工具类：
 * 1. 提供10题核心风险问题库
 * 2. 数据全量使用MMKV本地持久化，关闭应用不丢失
 * 3. 提供查询/判重/统计等便捷方法
 */
object FallAssessmentStore {

    // 本地缓存Key
    private const val KEY_ASSESSMENT_LIST = "fall_assessment_list"

    // 10题核心跌倒风险问题
    val QUESTIONS: List<Question> by lazy {
        listOf(
            Question(1, R.string.fall_q1_title),
            Question(2, R.string.fall_q2_title),
            Question(3, R.string.fall_q3_title),
            Question(4, R.string.fall_q4_title),
            Question(5, R.string.fall_q5_title),
            Question(6, R.string.fall_q6_title),
            Question(7, R.string.fall_q7_title),
            Question(8, R.string.fall_q8_title),
            Question(9, R.string.fall_q9_title),
            Question(10, R.string.fall_q10_title)
        )
    }

    /**
     * 跌倒风险评估单条数据
     */
    data class FallAssessment(
        val id: String = UUID.randomUUID().toString(),
        val checkedIds: Set<Int>, // 勾选的风险问题ID集合
        val totalScore: Int,      // 总分
        val riskLevel: String,    // 风险等级：低危/中危/高危
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * 风险评估问题模型
     */
    data class Question(
        val id: Int,            // 问题ID（1~10）
        val titleRes: Int       // 字符串资源ID
    )

    /** 获取全部历史评估数据 */
    fun getAllAssessments(): List<FallAssessment> {
        val json = MMKVStore.getString(KEY_ASSESSMENT_LIST, "[]")
        return try {
            val type = object : TypeToken<List<FallAssessment>>() {}.type
            // Gson returns null for empty input, so that case also gives an empty list.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** 保存历史评估列表到本地 */
    private fun saveList(list: List<FallAssessment>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_ASSESSMENT_LIST, json)
    }

    /** 新增一次风险评估记录 */
    fun saveAssessment(assessment: FallAssessment) {
        val list = getAllAssessments().toMutableList()
        // Index 0 keeps the newest first, but getLatestAssessment picks the largest createdAt, so
        // it does not depend on this order.
        list.add(0, assessment) // 最新记录前置
        saveList(list)
    }

    /** 清空所有评估记录 */
    fun clearAssessments() {
        saveList(emptyList())
    }

    /** 删除指定 id 的评估记录 */
    fun deleteAssessment(id: String) {
        // An id that matches nothing still rewrites the list unchanged.
        saveList(getAllAssessments().filter { it.id != id })
    }

    /** 获取今日日期字符串（用于判重） */
    private fun getTodayDateString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    /** 获取时间戳对应的日期字符串 */
    private fun getDateString(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    /** 判断今日是否已完成评估 */
    fun isAssessedToday(): Boolean {
        val today = getTodayDateString()
        // True only if some record falls on the same local calendar day, so a record from 23:59
        // yesterday does not count.
        return getAllAssessments().any { getDateString(it.createdAt) == today }
    }

    /** 获取最新一次评估数据 */
    fun getLatestAssessment(): FallAssessment? {
        return getAllAssessments().maxByOrNull { it.createdAt }
    }

    /**
     * 根据勾选数量计算跌倒风险等级
     * 0-2题：低危 | 3-5题：中危 | 6-10题：高危
     */
    fun computeRiskLevel(checkedCount: Int): String {
        // The checks run from the top, so 6 gives 高危, 5 gives 中危, and 2, 0 or a negative count
        // gives 低危. Counts above 10 are not rejected.
        return when {
            checkedCount >= 6 -> "高危"
            checkedCount >= 3 -> "中危"
            else -> "低危"
        }
    }
}
