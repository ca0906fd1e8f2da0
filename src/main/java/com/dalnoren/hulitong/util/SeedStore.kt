/*
 * Copies lesson content from the health_lessons.json asset into LessonStore and records in
 * MMKVStore whether, and at which version, that copy was done. Both public entry points call
 * seedLessons. It parses the asset's top-level items array with SeedGson.gson, saves the lessons
 * and gives each new lesson a false favorite flag. A flag or version is written only after
 * seedLessons reports success, so a failed import is tried again on a later call.
 */
package com.dalnoren.hulitong.util

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser

/** assets 种子内容 → 本地。 */
object SeedStore {

    private const val TAG = "SeedStore"

    private const val ROOT = "items"

    /** 课堂种子 */
    private const val ASSET_LESSON = "health_lessons.json"
    /** 课堂初始种子是否已灌入 */
    private const val KEY_LESSON_SEEDED = "lesson_seeded_v2"

    /** 健康课堂 assets 版本；改 json 时 +1 可触发覆盖到已安装设备 */
    private const val LESSON_ASSET_VER = 2

    /** 课堂 assets 版本记录键（与 LESSON_ASSET_VER 对比判断是否需要重新灌入） */
    private const val KEY_LESSON_ASSET_VER = "lesson_asset_ver"

    /**
     * Returns true only when this call imported lessons. Once KEY_LESSON_SEEDED is true, it
     * returns false without reading the asset.
     */
    fun seedAllIfNeeded(ctx: Context): Boolean {
        // 已灌入过初始种子则不再处理
        if (MMKVStore.getBoolean(KEY_LESSON_SEEDED, false)) return false
        val seeded = seedLessons(ctx.applicationContext)
        if (seeded) MMKVStore.putBoolean(KEY_LESSON_SEEDED, true)
        return seeded
    }

    /**
     * 本地记录的课堂 assets 版本低于 [LESSON_ASSET_VER] 时重新灌入课堂。
     * 写入走 LessonStore.saveAll；收藏键不存在时初始化为 false。
     */
    fun refreshLessonsIfAssetUpdated(ctx: Context) {
        // A device that never stored a version reads 0. With LESSON_ASSET_VER at 2, it reseeds and
        // then stores 2, after which this returns early.
        if (MMKVStore.getInt(KEY_LESSON_ASSET_VER, 0) >= LESSON_ASSET_VER) return
        if (seedLessons(ctx.applicationContext)) {
            MMKVStore.putInt(KEY_LESSON_ASSET_VER, LESSON_ASSET_VER)
        }
    }

    private fun seedLessons(ctx: Context): Boolean {
        // 直接顶层读出 items 数组并用 SeedGson 中注册了手动
        // 反序列化器的 Gson 解析。
        val list: List<LessonStore.Lesson>? = try {
            ctx.assets.open(ASSET_LESSON).bufferedReader().use { r ->
                val root = JsonParser.parseString(r.readText())
                if (root.isJsonObject) {
                    val arr = root.asJsonObject.getAsJsonArray(ROOT)
                    arr?.let {
                        SeedGson.gson.fromJson<List<LessonStore.Lesson>>(
                            it.toString(),
                            SeedGson.listTypeOf<LessonStore.Lesson>()
                        )
                    }
                } else null
            }
        } catch (e: Exception) {
            Log.e(TAG, "read($ASSET_LESSON) 异常", e)
            null
        }
        // A missing items array, a non-object root, an empty array or any read error all end here
        // as false, and stored lessons are left untouched.
        return if (!list.isNullOrEmpty()) {
            LessonStore.saveAll(list)
            // 初始化收藏：仅新课堂键首写设为 false，不覆盖用户已手动切过的状态。
            for (l in list) {
                if (!MMKVStore.contains("lesson_fav_${l.id}")) {
                    LessonStore.setFavorite(l.id, false)
                }
            }
            true
        } else {
            Log.e(TAG, "$ASSET_LESSON 解析失败或为空")
            false
        }
    }

    private inline fun <reified T> read(ctx: Context, assetName: String): List<T>? =
        try {
            ctx.assets.open(assetName).bufferedReader().use { r ->
                val root = JsonParser.parseString(r.readText())
                // Because read and use are both inline, this return null exits read itself.
                if (!root.isJsonObject) return null
                val arr = root.asJsonObject.getAsJsonArray(ROOT)?.toString() ?: return null
                SeedGson.gson.fromJson<List<T>>(
                    arr,
                    SeedGson.listTypeOf<T>()
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "read($assetName) 异常", e)
            null
        }
}
