/*
 * Keeps companion records as one JSON array string under a single MMKVStore key, which Gson
 * decodes in full on every read and re-encodes in full on every write. The counting, grouping and
 * leaderboard methods all start from getAll and filter on each record's date. They compare it with
 * CareFlowStore.todayKey or with the set returned by CareFlowStore.pastDaysKeys(7). ensureSeed
 * adds its sample record through add, and only when getAll comes back empty.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 伴聊本地记录：简单持久化在 MMKV（JSON）
 */
object CompanionRecordStore {
    private const val KEY = "companion_record_list"
    private val gson = Gson()

    fun getAll(): List<CompanionRecord> {
        // The "[]" fallback makes a key that was never written parse to an empty list.
        val json = MMKVStore.getString(KEY, "[]")
        return try {
             // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
             // CompanionRecord objects instead of generic maps.
             val type = object : TypeToken<List<CompanionRecord>>() {}.type
             // JSON that decodes to null falls back to an empty list. Malformed JSON throws, and
             // the catch below also turns that into an empty list.
             gson.fromJson<List<CompanionRecord>>(json, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    fun add(record: CompanionRecord) {
        val list = getAll().toMutableList()
        // Inserting at index 0 keeps the stored list newest-first, and the whole list is rewritten
        // on each add.
        list.add(0, record)
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    fun countToday(): Int {
        val today = CareFlowStore.todayKey()
        return getAll().count { it.date == today }
    }

    fun countThisWeek(): Int {
        // The keys are turned into a set so that each record's date check is a hash lookup.
        val keys = CareFlowStore.pastDaysKeys(7).toSet()
        return getAll().count { it.date in keys }
    }

    // 按角色统计：self 时统计 note 含“我”的记录，否则统计含“家属”的记录
    fun countByActorThisWeek(self: Boolean): Int {
        val keys = CareFlowStore.pastDaysKeys(7).toSet()
        return getAll().count { it.date in keys && it.note.contains(if (self) "我" else "家属") }
    }

    // 按陪伴人统计本周记录数（note 第一个“；”之前的部分相同才计入）
    fun countByNoteThisWeek(note: String): Int {
        val keys = CareFlowStore.pastDaysKeys(7).toSet()
        // substringBefore returns the whole note when it has no "；", so both "姐姐" and "姐姐；散步"
        // count for "姐姐".
        return getAll().count { it.date in keys && it.note.substringBefore("；") == note }
    }

    // 排行榜：按 note 第一个“；”之前的部分分组当作不同关怀人，空则记为“我”
    fun leaderboardThisWeek(): List<Pair<String, Int>> {
        val keys = CareFlowStore.pastDaysKeys(7).toSet()
        val recents = getAll().filter { it.date in keys }
        // For example, the notes "姐姐；散步", "姐姐" and "；读报" give [("姐姐",2),("我",1)]. The sort is
        // stable, so tied groups keep their first-seen order, which is newest-first.
        val grouped = recents.groupBy { it.note.substringBefore("；").ifBlank { "我" } }
        return grouped.map { it.key to it.value.size }.sortedByDescending { it.second }
    }

    // 种子数据：若无任何记录，插入一条普通陪聊示例
    fun ensureSeed() {
        if (getAll().isNotEmpty()) return
        val today = CareFlowStore.todayKey()
        val now = System.currentTimeMillis()
        // The note "姐姐" has no "；", so this seed shows up as "姐姐" in the leaderboard.
        add(CompanionRecord(
            id = "seed1",
            date = today,
            type = "问候",
            durationMin = 10,
            moodBefore = "一般",
            moodAfter = "开心",
            note = "姐姐",
            startedAt = now - 10 * 60 * 1000,
            endedAt = now - 2 * 60 * 1000
        ))
    }
}
