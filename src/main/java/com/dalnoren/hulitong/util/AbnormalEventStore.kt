/*
 * Keeps abnormal event records as one Gson-encoded JSON array under a single MMKVStore key. Every
 * read decodes the whole array, and each add or delete reads it, edits a mutable copy and writes
 * the full array back. The counts are worked out again from a fresh read on each call.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object AbnormalEventStore {
    private const val KEY_ABNORMAL_LIST = "abnormal_event_list"

    data class AbnormalEventRecord(
        val id: String = UUID.randomUUID().toString(),
        val type: String,
        val status: String,
        val desc: String,
        val followup: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllRecords(): List<AbnormalEventRecord> {
        val json = MMKVStore.getString(KEY_ABNORMAL_LIST, "[]")
        return try {
            val type = object : TypeToken<List<AbnormalEventRecord>>() {}.type
            // Gson returns null for empty input, hence the elvis fallback; malformed JSON throws
            // and also ends as an empty list.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<AbnormalEventRecord>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_ABNORMAL_LIST, json)
    }

    fun addRecord(record: AbnormalEventRecord) {
        val list = getAllRecords().toMutableList()
        // Inserting at index 0 keeps the newest record first, so the stored order is the reverse
        // of insertion.
        list.add(0, record)
        saveList(list)
    }

    fun deleteRecord(id: String) {
        val list = getAllRecords().toMutableList()
        // Removes every record with this id; the list is still rewritten when nothing matched.
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun getCount(): Int = getAllRecords().size

    /**
     * Only an exact match with this fixed status label is counted.
     */
    fun getPendingCount(): Int = getAllRecords().count { it.status == "需跟进" }

    private fun getDateString(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
