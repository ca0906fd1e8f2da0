/*
 * Persists which checklist items are ticked, as a set of "sectionId:itemId" strings saved as one
 * JSON array through MMKVStore. No state is kept in memory: every query parses the stored set
 * again, and every change reads it, edits it and writes the whole set back. toggleChecked and
 * getSectionCheckedCount are built on isChecked and setChecked.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ChecklistStore {

    // 所有检查项 ID（15项）
    val SECTION_IDS = listOf(
        "section_living", "section_bedroom", "section_bathroom",
        "section_corridor", "section_entrance"
    )
    val ITEM_IDS = listOf("item_1", "item_2", "item_3")
    /**
     * Equals five sections times three items, but it is not derived from the lists, so it must be
     * kept in step by hand if either list changes.
     */
    const val TOTAL_ITEMS = 15

    private const val KEY_CHECKED_SET = "guidelines_checklist_checked_set"

    // 获取全部已勾选集合（格式：sectionId:itemId）
    private fun getCheckedSet(): MutableSet<String> {
        // A missing key defaults to an empty JSON array, and malformed JSON or a null parse result
        // also gives an empty set.
        val json = MMKVStore.getString(KEY_CHECKED_SET, "[]")
        return try {
            val type = object : TypeToken<MutableSet<String>>() {}.type
            Gson().fromJson(json, type) ?: mutableSetOf()
        } catch (e: Exception) {
            mutableSetOf()
        }
    }

    private fun saveCheckedSet(set: Set<String>) {
        MMKVStore.putString(KEY_CHECKED_SET, Gson().toJson(set))
    }

    fun isChecked(sectionId: String, itemId: String): Boolean =
        getCheckedSet().contains(keyOf(sectionId, itemId))

    fun setChecked(sectionId: String, itemId: String, checked: Boolean) {
        val set = getCheckedSet()
        val key = keyOf(sectionId, itemId)
        if (checked) set.add(key) else set.remove(key)
        saveCheckedSet(set)
    }

    /**
     * Reads storage twice and writes once; for example, an unticked item is saved as ticked and
     * true is returned.
     */
    fun toggleChecked(sectionId: String, itemId: String): Boolean {
        val newState = !isChecked(sectionId, itemId)
        setChecked(sectionId, itemId, newState)
        return newState
    }

    /**
     * Counts every stored key, whatever its section or item.
     */
    fun getTotalCheckedCount(): Int = getCheckedSet().size

    fun getSectionCheckedCount(sectionId: String): Int =
        ITEM_IDS.count { isChecked(sectionId, it) }

    private fun keyOf(sectionId: String, itemId: String): String = "$sectionId:$itemId"
}
