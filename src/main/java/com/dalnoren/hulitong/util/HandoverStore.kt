/*
 * Keeps handover records as one JSON list under a single MMKVStore key, newest first. Every add or
 * delete reads and parses the full list, changes it in memory, then writes all of it back.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object HandoverStore {
    private const val KEY_HANDOVER_LIST = "handover_record_list"

    data class HandoverRecord(
        val id: String = UUID.randomUUID().toString(),
        val caregiverName: String = "", // 护理人员姓名
        val keyPoints: String, // 交接要点
        val followup: String = "", // 后续跟进
        val createdAt: Long = System.currentTimeMillis()
    )

    // 获取所有交接记录
    fun getAllRecords(): List<HandoverRecord> {
        val json = MMKVStore.getString(KEY_HANDOVER_LIST, "[]")
        return try {
            val type = object : TypeToken<List<HandoverRecord>>() {}.type
            // Unreadable JSON is treated as an empty list, so the next add or delete overwrites
            // it.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // 保存交接记录
    private fun saveList(list: List<HandoverRecord>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_HANDOVER_LIST, json)
    }

    // 新增交接记录
    fun addRecord(record: HandoverRecord) {
        val currentList = getAllRecords().toMutableList()
        currentList.add(0, record) // 倒序，最新的在最前面
        saveList(currentList)
    }

    // 删除交接记录
    fun deleteRecord(id: String) {
        val currentList = getAllRecords().toMutableList()
        // Removes every record with this id; an unknown id still rewrites the unchanged list.
        currentList.removeAll { it.id == id }
        saveList(currentList)
    }

    // 获取交接记录总数
    fun getCount(): Int {
        // Counting parses the whole stored list each time.
        return getAllRecords().size
    }
}
