/*
 * Holds a one-way onboarding flag in MMKVStore that reads false until markCompleted sets it.
 */
package com.dalnoren.hulitong.util

object OnboardingPrefs {
    private const val KEY_DONE = "feature_onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_DONE, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_DONE, true)
    }
}
