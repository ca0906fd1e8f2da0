/*
 * Keeps the set of checked question ids for a cognitive checklist and derives a score and level
 * from it, then hands a snapshot to CognitiveAssessmentStore on submit. The score is the number of
 * checked ids, and the level comes from CognitiveAssessmentStore.computeLevel. Each toggle or set
 * call changes the shared set in place, reassigns it to the LiveData so observers are notified,
 * then recomputes the score and level.
 */
package com.dalnoren.hulitong.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnoren.hulitong.util.CognitiveAssessmentStore

class CognitiveAssessmentViewModel : ViewModel() {

    /**
     * The same set instance is changed in place and re-published on every change, rather than a
     * new set being created.
     */
    private val _checkedIds = MutableLiveData<MutableSet<Int>>(mutableSetOf())
    val checkedIds: LiveData<MutableSet<Int>> = _checkedIds

    private val _totalScore = MutableLiveData(0)
    val totalScore: LiveData<Int> = _totalScore

    private val _level = MutableLiveData("认知良好")
    val level: LiveData<String> = _level

    val questions: List<CognitiveAssessmentStore.Question> = CognitiveAssessmentStore.QUESTIONS

    /**
     * Assigns LiveData.value directly, so callers must be on the main thread.
     */
    fun toggleChecked(questionId: Int) {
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
        val set = _checkedIds.value ?: mutableSetOf()
        // The score is only the count of checked ids, so three checked questions give 3.
        val total = set.size
        _totalScore.value = total
        _level.value = CognitiveAssessmentStore.computeLevel(total)
    }

    fun isAssessedToday(): Boolean = CognitiveAssessmentStore.isAssessedToday()

    fun submit() {
        // toSet copies the ids, so toggles made after submit do not change the saved record.
        val ids = _checkedIds.value?.toSet() ?: emptySet()
        val score = ids.size
        val level = CognitiveAssessmentStore.computeLevel(score)
        val record = CognitiveAssessmentStore.CognitiveAssessment(
            checkedIds = ids,
            totalScore = score,
            level = level
        )
        CognitiveAssessmentStore.saveAssessment(record)
    }
}
