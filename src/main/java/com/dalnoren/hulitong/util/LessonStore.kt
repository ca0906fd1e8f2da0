/*
 * Keeps the whole lesson catalogue as one JSON array string under a single key, and each lesson's
 * favourite flag under its own key. Every read method calls getAll, which parses the full list
 * again, so results always reflect the last saveAll. Missing or unparseable data gives an empty
 * list. Favourite flags are keyed only by id, so saveAll never touches them.
 */
package com.dalnoren.hulitong.util

import com.google.gson.reflect.TypeToken

/**
 * 本地课程数据与收藏存储。
 *
 * 课程带 coverIcon/coverColor、readTime，
 * 以及图文穿插的正文块（段落 / 引用 / 重点提示 / 图片）。
 * 收藏状态按课程 id 单独存于 MMKV（LessonStore.isFavorite）。
 */
object LessonStore {

    /** 课程正文块的类型 */
    enum class BlockType { PARAGRAPH, QUOTE, TIP, IMAGE }

    /**
     * The type string is matched against the BlockType names after uppercasing, so "quote" becomes
     * QUOTE and an unknown value such as "video" becomes PARAGRAPH.
     */
    data class Block(
        val type: String = "paragraph",
        val text: String = "",
        val image: String = ""
    ) {
        /** 未知类型按段落处理 */
        fun blockType(): BlockType =
            try { BlockType.valueOf(type.uppercase()) } catch (e: Exception) { BlockType.PARAGRAPH }
    }

    /** 课程文章（列表项 + 正文） */
    data class Lesson(
        val id: String,
        val category: String = "",
        val coverIcon: String = "ico_lesson_chronic",
        val coverColor: String = "#F3E8FB",
        val readTime: Int = 5,
        val title: String = "",
        val summary: String = "",
        val blocks: List<Block> = emptyList()
    )

    /** 列表「全部」分类的哨兵值 */
    const val ALL_CATEGORY = "全部"

    private const val KEY_LESSON_LIST = "lesson_list"
    /**
     * A favourite key is this prefix plus the id, so id "a1" is stored as "lesson_fav_a1".
     */
    private const val KEY_FAV_PREFIX = "lesson_fav_" // + lessonId

    // ================= 课程数据 =================

    fun getAll(): List<Lesson> {
        // The "[]" default means that when nothing has been saved yet, the parse returns an empty
        // list.
        val json = MMKVStore.getString(KEY_LESSON_LIST, "[]")
        return try {
            // A JSON null result or any parse exception gives an empty list instead of failing.
            SeedGson.gson.fromJson(json, object : TypeToken<List<Lesson>>() {}.type)
                ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Replaces the whole catalogue in one write.
     */
    fun saveAll(list: List<Lesson>) {
        MMKVStore.putString(KEY_LESSON_LIST, SeedGson.gson.toJson(list))
    }

    /**
     * Parses the entire stored list only to count it.
     */
    fun count(): Int = getAll().size

    fun byId(id: String?): Lesson? {
        // A null or empty id returns null without reading storage.
        if (id.isNullOrEmpty()) return null
        return getAll().firstOrNull { it.id == id }
    }

    /** 全部分类（去重，不含空分类） */
    fun categories(): List<String> = getAll()
        .map { it.category }
        .filter { it.isNotEmpty() }
        .distinct()

    fun byCategory(category: String?): List<Lesson> {
        val all = getAll()
        // A null or empty category, or ALL_CATEGORY, returns everything. Any other value keeps
        // only lessons whose category matches it exactly.
        return if (category.isNullOrEmpty() || category == ALL_CATEGORY) all
        else all.filter { it.category == category }
    }

    // ================= 收藏 =================

    fun isFavorite(lessonId: String): Boolean =
        MMKVStore.getBoolean(KEY_FAV_PREFIX + lessonId, false)

    fun setFavorite(lessonId: String, fav: Boolean) {
        MMKVStore.putBoolean(KEY_FAV_PREFIX + lessonId, fav)
    }

    /** 切换收藏，返回切换后的状态 */
    fun toggleFavorite(lessonId: String): Boolean {
        // An unset key reads as false, so the first toggle stores true.
        val newState = !isFavorite(lessonId)
        setFavorite(lessonId, newState)
        return newState
    }

    /** 已收藏的课程列表（保持课程原顺序） */
    fun favorites(): List<Lesson> = getAll().filter { isFavorite(it.id) }
}
