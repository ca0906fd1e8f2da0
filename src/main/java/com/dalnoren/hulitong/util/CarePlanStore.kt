/*
 * Keeps user-defined care items as a single JSON array under one MMKV key. Every add or delete
 * loads the whole list, changes it in memory and rewrites the complete array. Stored data that
 * cannot be parsed reads as an empty list.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * Care Plan 存储 — 使用 MMKV 存储用户自定义护理流程
 */
object CarePlanStore {

    private const val KEY_CARE_PLAN_LIST = "care_plan_list"

    /**
     * The id defaults to a random UUID and createdAt to the current time in milliseconds, both set
     * at construction. deleteItem matches items by id.
     */
    data class CareItem(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val period: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllItems(): List<CareItem> {
        val json = MMKVStore.getString(KEY_CARE_PLAN_LIST, "[]")
        return try {
            val type = object : TypeToken<List<CareItem>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    private fun saveList(list: List<CareItem>) {
        MMKVStore.putString(KEY_CARE_PLAN_LIST, Gson().toJson(list))
    }

    fun addItem(item: CareItem) {
        val list = getAllItems().toMutableList()
        list.add(0, item) // 新项目放最前面
        saveList(list)
    }

    fun deleteItem(id: String) {
        val list = getAllItems().toMutableList()
        // Removes every item with that id. An unknown id rewrites the list unchanged.
        list.removeAll { it.id == id }
        saveList(list)
    }
}
