/*
 * Stores whether the privacy terms were agreed to, defaulting to false.
 */
package com.dalnoren.hulitong.util

object PrivacyPrefs {
    private const val KEY_PRIVACY_AGREED = "is_privacy_agreed"

    fun isAgreed(): Boolean = MMKVStore.getBoolean(KEY_PRIVACY_AGREED, false)

    fun markAgreed() {
        MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true)
    }

    /**
     * Removing the key makes isAgreed return false again, so agreement can be asked for anew.
     */
    fun reset() {
        MMKVStore.remove(KEY_PRIVACY_AGREED)
    }
}
