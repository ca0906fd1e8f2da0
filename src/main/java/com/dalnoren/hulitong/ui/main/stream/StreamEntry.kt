/*
 * Defines the closed set of entry kinds shown in one stream, each with an id and a Long time used
 * for ordering. Medication check-ins and appointments compute that time themselves; every other
 * kind takes it from the caller.
 */
package com.dalnoren.hulitong.ui.main.stream

/**
 * Being sealed, a when over entries can cover every kind without an else branch.
 */
sealed class StreamEntry {
    abstract val id: String
    abstract val sortableTime: Long // 排序用的时间戳

    // 排序时间取创建条目时的当前时间
    data class MedicationCheckinEntry(
        override val id: String,
        val medicineId: String,
        val period: String,
        val medicineName: String,
        val dosage: String
    ) : StreamEntry() {
        /**
         * Set once at construction; being outside the constructor, it is left out of equals,
         * hashCode and copy, and copy stamps a fresh time.
         */
        override val sortableTime: Long = System.currentTimeMillis()
    }
    
    data class AppointmentEntry(
        override val id: String,
        val date: String,
        val department: String,
        val doctor: String,
        val notes: String
    ) : StreamEntry() {
        // 日期无法解析时按 0 排序
        override val sortableTime: Long = try {
            // Yields midnight in the default time zone; parse reads from the start and ignores
            // trailing text after the day.
            val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            format.parse(date)?.time ?: 0L
        } catch (e: Throwable) { 0L }
    }

    data class HandoverEntry(
        override val id: String,
        override val sortableTime: Long,
        val caregiver: String,
        val summary: String
    ) : StreamEntry()

    data class ObservationEntry(
        override val id: String,
        override val sortableTime: Long,
        val mood: String,
        val appetite: String,
        val activity: String,
        val note: String
    ) : StreamEntry()

    data class AbnormalEntry(
        override val id: String,
        override val sortableTime: Long,
        val type: String,
        val status: String,
        val desc: String
    ) : StreamEntry()

    data class VitalEntry(
        override val id: String,
        override val sortableTime: Long,
        val systolic: Int,
        val diastolic: Int,
        val note: String
    ) : StreamEntry()

    data class GlucoseEntry(
        override val id: String,
        override val sortableTime: Long,
        val glucose: Float,
        val note: String
    ) : StreamEntry()

    data class CognitiveEntry(
        override val id: String,
        override val sortableTime: Long,
        val score: Int,
        val level: String
    ) : StreamEntry()

    /**
     * Same fields as CognitiveEntry, but data-class equality also checks the class, so the two
     * never compare equal.
     */
    data class FallEntry(
        override val id: String,
        override val sortableTime: Long,
        val score: Int,
        val level: String
    ) : StreamEntry()
}
