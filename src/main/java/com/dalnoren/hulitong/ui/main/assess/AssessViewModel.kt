/*
 * Combines the latest fall and cognitive assessment scores with the environment checklist into a
 * risk score and level label, and exposes up to three pending appointments. Score, level and
 * appointments are computed once at construction and recomputed only by refresh(), or
 * toggleChecklist() for score and level, so store changes made elsewhere show up only after
 * refresh(). The expand flag and open-section id are screen state that lives only in this view
 * model.
 */
package com.dalnoren.hulitong.ui.main.assess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnoren.hulitong.util.AppointmentStore
import com.dalnoren.hulitong.util.ChecklistStore
import com.dalnoren.hulitong.util.CognitiveAssessmentStore
import com.dalnoren.hulitong.util.FallAssessmentStore
import com.dalnoren.hulitong.util.ProfileStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AssessViewModel : ViewModel() {

    private val _totalRisk = MediatorLiveData<Int>()
    val totalRisk: LiveData<Int> get() = _totalRisk

    private val _riskLevel = MediatorLiveData<String>()
    val riskLevel: LiveData<String> get() = _riskLevel

    /**
     * Starts collapsed; toggleEnv() flips it and treats a null value as collapsed, so the first
     * toggle from null gives true.
     */
    private val _envExpanded = MutableLiveData(false)
    val envExpanded: LiveData<Boolean> get() = _envExpanded

    /**
     * Holds at most one open section id at a time, and null means every section is closed.
     */
    private val _openSection = MutableLiveData<String?>(null)
    val openSection: LiveData<String?> get() = _openSection

    val envTotal: Int = ChecklistStore.TOTAL_ITEMS

    /**
     * Written directly by init and refresh(); no sources are added, so the mediator only acts as a
     * settable holder.
     */
    private val _upcomingAppointments = MediatorLiveData<List<AppointmentStore.AppointmentItem>>()
    val upcomingAppointments: LiveData<List<AppointmentStore.AppointmentItem>> get() = _upcomingAppointments

    /**
     * The screen's totalRisk observer reads riskLevel, so refresh() and toggleChecklist() assign
     * riskLevel first.
     */
    init {
        _totalRisk.value = compute()
        _riskLevel.value = levelFor(_totalRisk.value ?: 0)
        // Keeps the first three items in the order getPending() returns them.
        _upcomingAppointments.value = AppointmentStore.getPending().take(3)
    }

    fun toggleEnv() {
        _envExpanded.value = _envExpanded.value?.not() ?: true
    }

    fun toggleSection(sectionId: String?) {
        // Passing the id that is already open closes it, and passing a different id replaces it,
        // so opening one section closes the other; passing null always closes.
        _openSection.value = if (_openSection.value == sectionId) null else sectionId
    }

    fun toggleChecklist(sectionId: String, itemId: String) {
        // The store is updated before compute() so the new score counts the toggled item.
        ChecklistStore.toggleChecked(sectionId, itemId)
        val total = compute()
        _riskLevel.value = levelFor(total)
        _totalRisk.value = total
    }

    /**
     * Number of checked checklist items, read live from the store on each call.
     */
    fun envProgress(): Int = ChecklistStore.getTotalCheckedCount()

    fun fallLatest(): FallAssessmentStore.FallAssessment? = FallAssessmentStore.getLatestAssessment()

    fun cognitiveLatest(): CognitiveAssessmentStore.CognitiveAssessment? = CognitiveAssessmentStore.getLatestAssessment()

    // Weighted risk: fall score x3, cognitive score x2, plus one point per unchecked environment item.
    private fun compute(): Int {
        val fallScore = FallAssessmentStore.getLatestAssessment()?.totalScore ?: 0
        val cogScore = CognitiveAssessmentStore.getLatestAssessment()?.totalScore ?: 0
        val envCompleted = ChecklistStore.getTotalCheckedCount()
        val envScore = envTotal - envCompleted
        return fallScore * 3 + cogScore * 2 + envScore
    }

    /**
     * Bands are half-open: a score of 14 is the first level, 15 through 34 the second, 35 through
     * 49 the third, 50 and up the last; for example fall 3, cognitive 4 and five unchecked items
     * give 9 + 8 + 5 = 22, the second band.
     */
    private fun levelFor(score: Int): String = when {
        score < 15 -> "良好"
        score < 35 -> "轻度关注"
        score < 50 -> "中度关注"
        else -> "高度关注"
    }

    fun formatSavedTime(timestamp: Long): String {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // the pattern omits the year and uses the device locale and time zone.
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        return fmt.format(Date(timestamp))
    }

    fun profileName(): String = ProfileStore.name

    fun refresh() {
        val total = compute()
        _riskLevel.value = levelFor(total)
        _totalRisk.value = total
        _upcomingAppointments.value = AppointmentStore.getPending().take(3)
    }

    fun appointmentDaysDiff(targetDate: String): Int {
        return AppointmentStore.daysDiff(targetDate)
    }
}
