/*
 * Stores cognitive assessment results as a JSON list under one MMKVStore key, with the newest
 * first. It also maps the number of checked questions to a level label. Every change reads the
 * whole list, edits it and saves it back. The date helpers use the default locale and time zone,
 * and isAssessedToday depends on them.
 */
package com.dalnoren.hulitong.util

import androidx.annotation.StringRes
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalnoren.hulitong.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 认知状态简易评估本地存储
 */
object CognitiveAssessmentStore {

    private const val KEY_ASSESSMENT_LIST = "cognitive_assessment_list"

    data class Question(
        val id: Int,
        @StringRes val titleRes: Int
    )

    /**
     * Lazy, so the list is only built on first access.
     */
    val QUESTIONS: List<Question> by lazy {
        listOf(
            Question(1, R.string.cognitive_q1_title),
            Question(2, R.string.cognitive_q2_title),
            Question(3, R.string.cognitive_q3_title),
            Question(4, R.string.cognitive_q4_title),
            Question(5, R.string.cognitive_q5_title),
            Question(6, R.string.cognitive_q6_title),
            Question(7, R.string.cognitive_q7_title),
            Question(8, R.string.cognitive_q8_title)
        )
    }

    /**
     * id and createdAt are filled in when the object is constructed, so a new record gets a random
     * UUID and the current time unless the caller passes them.
     */
    data class CognitiveAssessment(
        val id: String = UUID.randomUUID().toString(),
        val checkedIds: Set<Int>,
        val totalScore: Int,
        val level: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllAssessments(): List<CognitiveAssessment> {
        val json = MMKVStore.getString(KEY_ASSESSMENT_LIST, "[]")
        return try {
            val type = object : TypeToken<List<CognitiveAssessment>>() {}.type
            // A missing key, malformed JSON or a null parse result each give an empty list.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<CognitiveAssessment>) {
        MMKVStore.putString(KEY_ASSESSMENT_LIST, Gson().toJson(list))
    }

    fun saveAssessment(assessment: CognitiveAssessment) {
        // 新记录插入到最前面
        val list = getAllAssessments().toMutableList()
        list.add(0, assessment)
        saveList(list)
    }

    fun clearAssessments() {
        saveList(emptyList())
    }

    fun deleteAssessment(id: String) {
        // Removes every record with that id, and an unknown id rewrites the list unchanged.
        saveList(getAllAssessments().filter { it.id != id })
    }

    /**
     * A count of 0 to 2 gives the first label, 3 to 5 the second, and 6 or more the third; for
     * example, 4 falls into the middle branch.
     */
    fun computeLevel(checkedCount: Int): String = when {
        checkedCount <= 2 -> "认知良好"
        checkedCount <= 5 -> "轻度下降"
        else -> "明显下降"
    }

    fun getLevelByCount(checkedCount: Int): String = computeLevel(checkedCount)

    private fun formatDateTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    fun formatSavedTime(timestamp: Long): String = formatDateTime(timestamp)

    private fun formatDateOnly(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    private fun todayDateString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    fun isAssessedToday(): Boolean {
        val today = todayDateString()
        // Compares yyyy-MM-dd strings, so any record from today's calendar date counts.
        return getAllAssessments().any { formatDateOnly(it.createdAt) == today }
    }

    fun getLatestAssessment(): CognitiveAssessment? {
        // Chooses by createdAt rather than list position, and returns null when there are no
        // records.
        return getAllAssessments().maxByOrNull { it.createdAt }
    }
}
