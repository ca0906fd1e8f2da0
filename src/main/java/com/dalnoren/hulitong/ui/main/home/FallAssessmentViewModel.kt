/*
 * Keeps the fall-risk checklist state: the checked question ids, a score equal to how many ids are
 * checked, and the risk label that FallAssessmentStore.computeRiskLevel derives from that score.
 * toggleChecked and setChecked update the set and then call recalculateScore, so the score and
 * label follow each change. submit saves a snapshot to FallAssessmentStore.
 */
package com.dalnoren.hulitong.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalnoren.hulitong.util.FallAssessmentStore

class FallAssessmentViewModel : ViewModel() {

    val questions: List<FallAssessmentStore.Question> = FallAssessmentStore.QUESTIONS

    private val _checkedIds = MutableLiveData<MutableSet<Int>>(mutableSetOf())
    val checkedIds: LiveData<MutableSet<Int>> = _checkedIds

    private val _totalScore = MutableLiveData(0)
    val totalScore: LiveData<Int> = _totalScore

    private val _riskLevel = MutableLiveData("低危")
    val riskLevel: LiveData<String> = _riskLevel

    fun toggleChecked(questionId: Int) {
        // The existing set is changed in place and then assigned back to the LiveData, and that
        // assignment is what notifies observers. setValue has to run on the main thread.
        val set = _checkedIds.value ?: mutableSetOf()
        if (set.contains(questionId)) set.remove(questionId) else set.add(questionId)
        _checkedIds.value = set
        recalculateScore()
    }

    fun setChecked(questionId: Int, checked: Boolean) {
        val set = _checkedIds.value ?: mutableSetOf()
        if (checked) set.add(questionId) else set.remove(questionId)
        _checkedIds.value = set
        recalculateScore()
    }

    private fun recalculateScore() {
        // Each checked question counts one point, so three checked ids give a score of 3.
        val score = _checkedIds.value?.size ?: 0
        _totalScore.value = score
        _riskLevel.value = FallAssessmentStore.computeRiskLevel(score)
    }

    fun submit() {
        // The ids are copied so that later toggles do not change the saved record. The score and
        // level are worked out again here, not read from the LiveData.
        val ids = _checkedIds.value?.toSet() ?: emptySet()
        val score = ids.size
        val level = FallAssessmentStore.computeRiskLevel(score)
        val assessment = FallAssessmentStore.FallAssessment(
            checkedIds = ids,
            totalScore = score,
            riskLevel = level
        )
        FallAssessmentStore.saveAssessment(assessment)
    }

    fun isAssessedToday(): Boolean = FallAssessmentStore.isAssessedToday()
}
