/*
 * Builds the flat, newest-first list of rows that the stream screen shows, merging records from
 * the vitals, abnormal-event, assessment, handover, observation, medicine and appointment stores
 * into StreamEntry values. Every change goes through rebuild(), which runs once at construction,
 * again on refresh(), after a new filter is chosen, and after each deletion. rebuild() reads every
 * store synchronously, sorts the merged entries by sortableTime, and then inserts a header row at
 * each change of calendar day. Because rows and filter are posted with setValue, these calls
 * belong on the main thread.
 */
package com.dalnoren.hulitong.ui.main.stream

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.AbnormalEventStore
import com.dalnoren.hulitong.util.AppointmentStore
import com.dalnoren.hulitong.util.CognitiveAssessmentStore
import com.dalnoren.hulitong.util.FallAssessmentStore
import com.dalnoren.hulitong.util.HandoverStore
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.ObservationStore
import com.dalnoren.hulitong.util.VitalsStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class StreamViewModel : ViewModel() {

    /**
     * Each filter carries the string resource for its chip label; ASSESS covers both the fall and
     * the cognitive assessments.
     */
    enum class Filter(@StringRes val labelRes: Int) {
        ALL(R.string.stream_filter_all),
        MEDICATION(R.string.stream_filter_med),
        VITALS(R.string.stream_filter_vitals),
        ABNORMAL(R.string.stream_filter_abnormal),
        ASSESS(R.string.stream_filter_assess),
        HANDOVER(R.string.stream_filter_handover),
        APPOINTMENT(R.string.stream_filter_appointment),
        OBSERVATION(R.string.stream_filter_observation),
    }

    private val _filter = MutableLiveData(Filter.ALL)
    val filter: LiveData<Filter> = _filter

    private val _rows = MutableLiveData<List<StreamRow>>(emptyList())
    val rows: LiveData<List<StreamRow>> = _rows

    init {
        rebuild()
    }

    /**
     * Choosing the filter that is already set returns early, so the stores are not read again.
     */
    fun setFilter(value: Filter) {
        if (_filter.value == value) return
        _filter.value = value
        rebuild()
    }

    fun refresh() = rebuild()

    /**
     * Header rows have no entry and are ignored. Both blood-pressure and glucose readings are
     * removed through VitalsStore. A medication check-in is not deleted but toggled for its
     * medicine and period.
     */
    fun deleteRow(row: StreamRow) {
        val entry = row.entry ?: return
        when (entry) {
            is StreamEntry.VitalEntry,
            is StreamEntry.GlucoseEntry -> VitalsStore.deleteVital(entry.id)
            is StreamEntry.AbnormalEntry -> AbnormalEventStore.deleteRecord(entry.id)
            is StreamEntry.HandoverEntry -> HandoverStore.deleteRecord(entry.id)
            is StreamEntry.AppointmentEntry -> AppointmentStore.deleteAppointment(entry.id)
            is StreamEntry.ObservationEntry -> ObservationStore.delete(entry.id)
            is StreamEntry.CognitiveEntry -> CognitiveAssessmentStore.deleteAssessment(entry.id)
            is StreamEntry.FallEntry -> FallAssessmentStore.deleteAssessment(entry.id)
            is StreamEntry.MedicationCheckinEntry ->
                MedicineStore.toggleCheckin(entry.medicineId, entry.period)
        }
        rebuild()
    }

    /**
     * Falls back to ALL if the filter LiveData holds null. With ALL, every block below runs and
     * all categories are merged.
     */
    private fun rebuild() {
        val current = _filter.value ?: Filter.ALL
        val entries = mutableListOf<StreamEntry>()

        if (allows(current, Filter.VITALS)) {
            // Readings are kept only when their type is "bp" with both pressures present, or
            // "glucose" with a value; any other type, or a reading with a missing value, is
            // dropped.
            VitalsStore.getAllVitals().forEach { v ->
                when (v.type) {
                    "bp" -> if (v.systolic != null && v.diastolic != null) {
                        entries += StreamEntry.VitalEntry(
                            id = v.id,
                            sortableTime = v.createdAt,
                            systolic = v.systolic,
                            diastolic = v.diastolic,
                            note = v.note,
                        )
                    }
                    "glucose" -> if (v.glucose != null) {
                        entries += StreamEntry.GlucoseEntry(
                            id = v.id,
                            sortableTime = v.createdAt,
                            glucose = v.glucose,
                            note = v.note,
                        )
                    }
                }
            }
        }

        if (allows(current, Filter.ABNORMAL)) {
            AbnormalEventStore.getAllRecords().forEach { r ->
                entries += StreamEntry.AbnormalEntry(
                    id = r.id, sortableTime = r.createdAt,
                    type = r.type, status = r.status, desc = r.desc,
                )
            }
        }

        if (allows(current, Filter.ASSESS)) {
            FallAssessmentStore.getAllAssessments().forEach { a ->
                entries += StreamEntry.FallEntry(
                    id = a.id, sortableTime = a.createdAt,
                    score = a.totalScore, level = a.riskLevel,
                )
            }
            CognitiveAssessmentStore.getAllAssessments().forEach { a ->
                entries += StreamEntry.CognitiveEntry(
                    id = a.id, sortableTime = a.createdAt,
                    score = a.totalScore, level = a.level,
                )
            }
        }

        if (allows(current, Filter.HANDOVER)) {
            HandoverStore.getAllRecords().forEach { r ->
                entries += StreamEntry.HandoverEntry(
                    id = r.id, sortableTime = r.createdAt,
                    caregiver = r.caregiverName, summary = r.keyPoints,
                )
            }
        }

        if (allows(current, Filter.OBSERVATION)) {
            ObservationStore.getAll().forEach { o ->
                entries += StreamEntry.ObservationEntry(
                    id = o.id, sortableTime = o.createdAt,
                    mood = o.mood, appetite = o.appetite,
                    activity = o.activity, note = o.note,
                )
            }
        }

        // Only today's check-ins that are checked are shown. A check-in whose medicine is no
        // longer in the list is skipped.
        if (allows(current, Filter.MEDICATION)) {
            val meds = MedicineStore.getMedicineList()
            MedicineStore.getTodayCheckins().filter { it.checked }.forEach { c ->
                val med = meds.firstOrNull { it.id == c.medicineId } ?: return@forEach
                // id joins medicine id and period, because one medicine can be checked in
                // several periods a day.
                entries += StreamEntry.MedicationCheckinEntry(
                    id = "${med.id}_${c.period}",
                    medicineId = med.id, period = c.period,
                    medicineName = med.name, dosage = med.dosage,
                )
            }
        }

        if (allows(current, Filter.APPOINTMENT)) {
            AppointmentStore.getAll().forEach { a ->
                entries += StreamEntry.AppointmentEntry(
                    id = a.id, date = a.date,
                    department = a.department, doctor = a.doctor, notes = a.notes,
                )
            }
        }

        // The list is newest first, so all entries for one day sit next to each other, which
        // withDateHeaders relies on.
        val sorted = entries.sortedByDescending { it.sortableTime }
        _rows.value = withDateHeaders(sorted)
    }

    /**
     * Insert a date header row whenever the calendar day changes between
     * adjacent entries. Headers for dates before yesterday carry "MM-dd"
     * plus the weekday label, e.g. "05-10 周日".
     */
    private fun withDateHeaders(sorted: List<StreamEntry>): List<StreamRow> {
        // lastKey starts as null, so the first entry always gets a header. For example, two
        // entries from today and one from three days ago give: Today header, row, row, dated
        // header, row.
        val out = mutableListOf<StreamRow>()
        var lastKey: String? = null
        for (entry in sorted) {
            val key = dayKey(entry.sortableTime)
            if (key != lastKey) {
                val headerRes = headerResFor(key)
                // substring(5) removes the "yyyy-" part of the key, leaving "MM-dd" for the header
                // text.
                val headerText = if (headerRes == null) {
                    "${key.substring(5)} ${weekdayLabelOf(key)}"
                } else null
                out += StreamRow(
                    entry = null,
                    timeText = "",
                    headerRes = headerRes,
                    headerText = headerText,
                )
                lastKey = key
            }
            out += StreamRow(entry, timeText(entry))
        }
        return out
    }

    /**
     * True when every category is allowed (ALL) or when the selected filter matches this block's
     * category.
     */
    private fun allows(current: Filter, filter: Filter) =
        current == Filter.ALL || current == filter

    /** ISO "yyyy-MM-dd" key — sorts and compares lexicographically. */
    private fun dayKey(time: Long): String = DAY_FMT.format(Date(time))
    /**
     * Both keys are computed afresh on each call, so a list rebuilt after midnight labels its
     * headers against the new day.
     */
    private fun todayKey(): String = DAY_FMT.format(Date())
    /**
     * Yesterday is the day key of the instant 24 hours (DAY_MILLIS) before now.
     */
    private fun yesterdayKey(): String =
        DAY_FMT.format(Date(System.currentTimeMillis() - DAY_MILLIS))

    /** @StringRes id for "Today" / "Yesterday", or null for older dates. */
    private fun headerResFor(dateKey: String): Int? = when (dateKey) {
        // when compares the key against these computed strings by equality, in order, with today
        // checked first.
        todayKey() -> R.string.stream_date_today
        yesterdayKey() -> R.string.stream_date_yesterday
        else -> null
    }

    /**
     * Per-row time text. AppointmentEntry shows its date as MM-dd, MedicationCheckinEntry
     * (no check-in time is stored) shows none; everything else shows the wall-clock time.
     */
    private fun timeText(entry: StreamEntry): String = when (entry) {
        is StreamEntry.AppointmentEntry -> entry.date.substring(5)
        is StreamEntry.MedicationCheckinEntry -> ""
        else -> TIME_FMT.format(Date(entry.sortableTime))
    }

    /**
     * If the key cannot be parsed, the label is empty and the header shows only "MM-dd" and a
     * space.
     */
    private fun weekdayLabelOf(dateKey: String): String {
        val date = runCatching { DAY_FMT.parse(dateKey) }.getOrNull() ?: return ""
        val cal = Calendar.getInstance().apply { time = date }
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 maps it onto
        // this list's indices 0..6.
        return WEEKDAY_LABELS[cal.get(Calendar.DAY_OF_WEEK) - 1]
    }

    /**
     * The formatters are shared by every instance and use the device's default locale and time
     * zone, so day keys follow local midnight.
     */
    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val DAY_MILLIS = 24L * 60L * 60L * 1000L
        private val TIME_FMT: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val DAY_FMT: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        /**
         * Index 0 pairs with Calendar.SUNDAY; the order must stay Sunday through Saturday.
         */
        private val WEEKDAY_LABELS = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
    }
}
