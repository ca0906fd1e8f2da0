/*
 * Stores the user's own family role by key, defaulting to COMPANION; only the REMOTE role is
 * denied care-plan editing.
 */
package com.dalnoren.hulitong.util

object FamilyRoleStore {
    private const val KEY = "family_my_role"

    fun get(): FamilyRole = FamilyRole.fromKey(MMKVStore.getString(KEY, FamilyRole.COMPANION.key))

    fun set(role: FamilyRole) {
        MMKVStore.putString(KEY, role.key)
    }

    fun canEditCarePlan(): Boolean = get() != FamilyRole.REMOTE
}
