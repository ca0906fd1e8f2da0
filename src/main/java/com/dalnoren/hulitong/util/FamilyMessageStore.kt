/*
 * Stores family messages newest-first as one Gson JSON array under a single MMKVStore key. Each
 * change reloads the full list, rebuilds it and writes all of it back. ensureSeed adds two sample
 * messages only when the list is empty, and unreadCount is computed from the stored read flags.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object FamilyMessageStore {
    private const val KEY = "family_message_list"
    private val gson = Gson()

    fun ensureSeed() {
        // The second add goes to index 0, so the 我 message ends up before the 姐姐 one.
        if (getAll().isNotEmpty()) return
        add(
            "姐姐",
            "妈今天血压有点高，下班我去看看她。",
            false
        )
        add(
            "我",
            "已提醒妈妈吃药，晚饭后陪她散步。",
            true
        )
    }

    fun getAll(): List<FamilyMessage> {
        val json = MMKVStore.getString(KEY, "[]")
        return try {
            val type = object : TypeToken<List<FamilyMessage>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun add(fromName: String, content: String, read: Boolean = false) {
        val list = getAll().toMutableList()
        // A random id, so two adds in the same millisecond still get their own.
        list.add(0, FamilyMessage(UUID.randomUUID().toString(), fromName, content, System.currentTimeMillis(), read))
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    fun markRead(id: String) {
        // Every entry with a matching id is marked, and an unknown id rewrites the list unchanged.
        val list = getAll().map {
            if (it.id == id) it.copy(read = true) else it
        }
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    fun unreadCount(): Int = getAll().count { !it.read }

    /** 回复留言（也算已读） */
    fun reply(id: String, text: String) {
        val list = getAll().map {
            // The text is trimmed and replaces any earlier reply.
            if (it.id == id) it.copy(read = true, reply = text.trim()) else it
        }
        MMKVStore.putString(KEY, gson.toJson(list))
    }
}
