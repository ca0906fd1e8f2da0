/*
 * Keeps story notes as one Gson JSON array under a single MMKV key, and every change rewrites the
 * whole array. add reads the list, puts a trimmed note at the front and writes it back.
 * ensureDefaults seeds three sample notes only when the decoded list is empty.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object StoryNoteStore {
    private const val KEY = "story_note_list"
    private val gson = Gson()

    fun ensureDefaults() {
        if (getAll().isNotEmpty()) return
        val now = System.currentTimeMillis()
        listOf(
            StoryNote("1", "年轻时在厂里", "她说最得意的是带着徒弟把手艺传下去。", now - 1_000L * 60 * 60 * 24 * 40),
            StoryNote("2", "最爱的一道菜", "红烧肉要慢火，急不得，像过日子一样。", now - 1_000 * 60 * 60 * 24 * 20),
            StoryNote("3", "每年的全家福", "每年春节坚持合影，相册比什么证都珍贵。", now - 1_000 * 60 * 60 * 24 * 5)
        ).let { MMKVStore.putString(KEY, gson.toJson(it)) }
    }

    fun getAll(): List<StoryNote> {
        val s = MMKVStore.getString(KEY, "[]")
        return try {
            val t = object : TypeToken<List<StoryNote>>() {}.type
            // A missing key falls back to "[]", and malformed JSON is caught, so callers get an
            // empty list instead of an exception.
            gson.fromJson<List<StoryNote>>(s, t) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun add(title: String, excerpt: String) {
        val t = title.trim()
        val e = excerpt.trim()
        // Notes whose title or excerpt is blank after trimming are silently dropped.
        if (t.isEmpty() || e.isEmpty()) return
        val list = getAll().toMutableList()
        list.add(0, StoryNote(System.currentTimeMillis().toString(), t, e, System.currentTimeMillis()))
        MMKVStore.putString(KEY, gson.toJson(list))
    }
}
