/*
 * Reads profile, vitals and schedule data from the ProfileStore, VitalsStore and ScheduleStore
 * singletons and exposes it as display-ready values. Each LiveData is filled once at construction
 * and changes only when refresh() rebuilds it, since nothing observes the stores. Callers must
 * call refresh() after store data changes. Emergency contacts and the filled flag are read from
 * the store on each call instead of being cached.
 */
package com.dalnoren.hulitong.ui.main.person

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.ScheduleStore
import com.dalnoren.hulitong.util.VitalsStore

class PersonViewModel : ViewModel() {

    /**
     * Declared as LiveData but backed by MediatorLiveData so refresh() can cast it and set its
     * value; no sources are added.
     */
    val profile: LiveData<PersonProfile> = MediatorLiveData<PersonProfile>().apply {
        value = buildProfile()
    }

    val vitalSnapshot: LiveData<VitalSnapshot?> = MediatorLiveData<VitalSnapshot?>().apply {
        value = buildVitals()
    }

    val recentSchedules: LiveData<List<ScheduleStore.ScheduleItem>> =
        MediatorLiveData<List<ScheduleStore.ScheduleItem>>().apply {
            // Keeps the first five entries in the order getAllSchedules returns them, or fewer if
            // fewer exist.
            value = ScheduleStore.getAllSchedules().take(5)
        }

    /** Refresh all data */
    fun refresh() {
        (profile as MediatorLiveData<PersonProfile>).value = buildProfile()
        (vitalSnapshot as MediatorLiveData<VitalSnapshot?>).value = buildVitals()
        (recentSchedules as MediatorLiveData<List<ScheduleStore.ScheduleItem>>).value =
            ScheduleStore.getAllSchedules().take(5)
    }

    fun emergencyContact1(): EmergencyContact? {
        val name = ProfileStore.contact1Name
        val phone = ProfileStore.contact1Phone
        val relation = ProfileStore.contact1Relation
        // A contact counts as present if its name or phone is non-blank; a relation alone is not
        // enough. A blank name with phone 123 gives (—, —, 123).
        if (name.isBlank() && phone.isBlank()) return null
        return EmergencyContact(
            name.ifBlank { "—" },
            relation.ifBlank { "—" },
            phone.ifBlank { "" }
        )
    }

    /**
     * Follows the same rules as emergencyContact1, using the contact2 fields.
     */
    fun emergencyContact2(): EmergencyContact? {
        val name = ProfileStore.contact2Name
        val phone = ProfileStore.contact2Phone
        val relation = ProfileStore.contact2Relation
        if (name.isBlank() && phone.isBlank()) return null
        return EmergencyContact(
            name.ifBlank { "—" },
            relation.ifBlank { "—" },
            phone.ifBlank { "" }
        )
    }

    /**
     * Reads the store on each call, so it can differ from profile.value.filled until refresh()
     * runs.
     */
    fun isProfileFilled(): Boolean {
        return ProfileStore.isProfileFilled()
    }

    private fun buildProfile(): PersonProfile {
        val filled = ProfileStore.isProfileFilled()
        // Blank single fields become a dash. History and allergies are split on enumeration
        // commas, commas, semicolons or whitespace, and blanks are dropped. So "a，b; c" gives [a,
        // b, c], and an empty string gives an empty list.
        return PersonProfile(
            filled,
            ProfileStore.name.ifBlank { "—" },
            ProfileStore.age.ifBlank { "—" },
            ProfileStore.gender.ifBlank { "—" },
            ProfileStore.bloodType.ifBlank { "—" },
            ProfileStore.medicalHistory
                .split(Regex("[、,，;；\\s]+"))
                .filter { it.isNotBlank() },
            ProfileStore.allergies
                .split(Regex("[、,，;；\\s]+"))
                .filter { it.isNotBlank() }
        )
    }

    private fun buildVitals(): VitalSnapshot? {
        // Takes the first entry of each type's history as the latest reading.
        val latestBp = VitalsStore.getHistoryByType("bp").firstOrNull()
        val latestGlucose = VitalsStore.getHistoryByType("glucose").firstOrNull()
        // Returns null only when neither type has a record; otherwise a missing type leaves its
        // values null. For example, glucose 5.6 alone gives (null, null, 5.6).
        if (latestBp == null && latestGlucose == null) return null
        return VitalSnapshot(
            latestBp?.systolic,
            latestBp?.diastolic,
            latestGlucose?.glucose
        )
    }
}
