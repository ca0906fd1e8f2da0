/*
 * Defines three family roles, each with a stored key and display label; a null or unknown key
 * falls back to COMPANION.
 */
package com.dalnoren.hulitong.util

enum class FamilyRole(val key: String, val label: String) {
    COMPANION("companion", "陪伴者"),
    PRIMARY("primary", "主要照护者"),
    REMOTE("remote", "远距关心者");

    companion object {
        fun fromKey(key: String?): FamilyRole {
            return entries.firstOrNull { it.key == key } ?: COMPANION
        }
    }
}
