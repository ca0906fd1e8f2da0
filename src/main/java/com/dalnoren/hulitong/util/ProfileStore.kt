/*
 * Persists one profile and two contact slots in MMKVStore, with one string key per field, plus two
 * boolean flags that can only be set to true here. Every property read or write goes straight to
 * storage with no caching. Unset fields read as an empty string. The flags are stored separately
 * from the fields, so they say nothing about which fields hold values.
 */
package com.dalnoren.hulitong.util

object ProfileStore {
    private const val KEY_PROFILE_FILLED = "profile_filled"
    private const val KEY_GUIDE_DISMISSED = "profile_guide_dismissed"

    fun isGuideDismissed(): Boolean = MMKVStore.getBoolean(KEY_GUIDE_DISMISSED, false)
    /**
     * Once set, this flag stays true, because this object offers no way to clear it.
     */
    fun markGuideDismissed() { MMKVStore.putBoolean(KEY_GUIDE_DISMISSED, true) }

    /**
     * Setting the fields does not set this flag, and markProfileFilled does not check them, so
     * callers must keep the two in step.
     */
    fun isProfileFilled(): Boolean = MMKVStore.getBoolean(KEY_PROFILE_FILLED, false)
    fun markProfileFilled() { MMKVStore.putBoolean(KEY_PROFILE_FILLED, true) }

    /**
     * Each getter reads storage again, so two reads can differ if another caller sets the field in
     * between.
     */
    var name: String
        get() = MMKVStore.getString(KEY_NAME, "")
        set(value) = MMKVStore.putString(KEY_NAME, value)

    var age: String
        get() = MMKVStore.getString(KEY_AGE, "")
        set(value) = MMKVStore.putString(KEY_AGE, value)

    var gender: String
        get() = MMKVStore.getString(KEY_GENDER, "")
        set(value) = MMKVStore.putString(KEY_GENDER, value)

    var medicalHistory: String
        get() = MMKVStore.getString(KEY_MEDICAL_HISTORY, "")
        set(value) = MMKVStore.putString(KEY_MEDICAL_HISTORY, value)

    var allergies: String
        get() = MMKVStore.getString(KEY_ALLERGIES, "")
        set(value) = MMKVStore.putString(KEY_ALLERGIES, value)

    var bloodType: String
        get() = MMKVStore.getString(KEY_BLOOD_TYPE, "")
        set(value) = MMKVStore.putString(KEY_BLOOD_TYPE, value)

    var address: String
        get() = MMKVStore.getString(KEY_ADDRESS, "")
        set(value) = MMKVStore.putString(KEY_ADDRESS, value)

    var hospital: String
        get() = MMKVStore.getString(KEY_HOSPITAL, "")
        set(value) = MMKVStore.putString(KEY_HOSPITAL, value)

    /**
     * The contact slots are independent. Clearing a slot means setting its name, relation and
     * phone to empty strings one by one.
     */
    var contact1Name: String
        get() = MMKVStore.getString(KEY_C1_NAME, "")
        set(value) = MMKVStore.putString(KEY_C1_NAME, value)

    var contact1Relation: String
        get() = MMKVStore.getString(KEY_C1_RELATION, "")
        set(value) = MMKVStore.putString(KEY_C1_RELATION, value)

    var contact1Phone: String
        get() = MMKVStore.getString(KEY_C1_PHONE, "")
        set(value) = MMKVStore.putString(KEY_C1_PHONE, value)

    var contact2Name: String
        get() = MMKVStore.getString(KEY_C2_NAME, "")
        set(value) = MMKVStore.putString(KEY_C2_NAME, value)

    var contact2Relation: String
        get() = MMKVStore.getString(KEY_C2_RELATION, "")
        set(value) = MMKVStore.putString(KEY_C2_RELATION, value)

    var contact2Phone: String
        get() = MMKVStore.getString(KEY_C2_PHONE, "")
        set(value) = MMKVStore.putString(KEY_C2_PHONE, value)

    /**
     * The key strings identify stored data, so renaming one leaves the values already saved under
     * the old key unread.
     */
    private const val KEY_NAME = "profile_name"
    private const val KEY_AGE = "profile_age"
    private const val KEY_GENDER = "profile_gender"
    private const val KEY_MEDICAL_HISTORY = "profile_medical_history"
    private const val KEY_ALLERGIES = "profile_allergies"
    private const val KEY_BLOOD_TYPE = "profile_blood_type"
    private const val KEY_ADDRESS = "profile_address"
    private const val KEY_HOSPITAL = "profile_hospital"
    private const val KEY_C1_NAME = "profile_c1_name"
    private const val KEY_C1_RELATION = "profile_c1_relation"
    private const val KEY_C1_PHONE = "profile_c1_phone"
    private const val KEY_C2_NAME = "profile_c2_name"
    private const val KEY_C2_RELATION = "profile_c2_relation"
    private const val KEY_C2_PHONE = "profile_c2_phone"
}
