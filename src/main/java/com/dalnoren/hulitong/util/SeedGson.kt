/*
 * Builds one shared Gson that reads LessonStore.Lesson through a hand-written deserializer, plus
 * helpers to parse lesson lists and to make generic Type tokens. lessonsFrom and SeedStore both go
 * through this gson. For each lesson object the deserializer fills its own defaults. It then
 * decodes blocks with the same gson and reads them element by element when that fails.
 */
package com.dalnoren.hulitong.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * 专用 Gson：为 [LessonStore.Lesson] 注册手动反序列化器。
 *
 * 缺失或为 JSON null 的字符串字段取空串，coverIcon / coverColor 为空时取默认值，
 * 缺失的 readTime 取 5；blocks 常规反序列化失败时逐元素手动解析。
 */
object SeedGson {

    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(LessonStore.Lesson::class.java, LessonDeserializer())
        .create()

    /** 把 json 解析为 List<Lesson>；失败时返回空列表（不抛异常）。 */
    fun lessonsFrom(json: String): List<LessonStore.Lesson> = try {
        gson.fromJson<List<LessonStore.Lesson>>(json, lessonsListType) ?: emptyList()
    } catch (_: Exception) {
        emptyList()
    }

    private val lessonsListType = object : TypeToken<List<LessonStore.Lesson>>() {}.type
    private val blockListType = object : TypeToken<List<LessonStore.Block>>() {}.type

    /**
     * Reified type parameters let the caller build a full generic Type, such as List<Lesson>, at
     * the call site. SeedStore uses listTypeOf for this.
     */
    inline fun <reified T> typeOf(): Type = object : TypeToken<T>() {}.type
    inline fun <reified T> listTypeOf(): Type = object : TypeToken<List<T>>() {}.type

    private class LessonDeserializer : JsonDeserializer<LessonStore.Lesson> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): LessonStore.Lesson {
            // A non-object element makes the whole list parse fail, which lessonsFrom turns into
            // an empty list.
            if (json == null || !json.isJsonObject) {
                throw JsonParseException("Lesson must be a JSON object")
            }
            val obj = json.asJsonObject
            // 键不存在或值为 JSON null 时返回空串，否则取 asString。
            fun str(key: String): String {
                val el = obj.get(key)
                return if (el?.isJsonNull == false) el.asString else ""
            }
            val id = str("id")
            val category = str("category")
            // ifBlank also catches whitespace-only values, so " " becomes "ico_lesson_chronic"
            // just as a missing key does.
            val coverIcon = str("coverIcon").ifBlank { "ico_lesson_chronic" }
            val coverColor = str("coverColor").ifBlank { "#F3E8FB" }
            // readTime is read directly as an int. Only an absent key falls back to 5.
            val readTime = obj.get("readTime")?.asInt ?: 5
            val title = str("title")
            val summary = str("summary")

            val blocks = parseBlocks(obj.get("blocks"))

            return LessonStore.Lesson(
                id = id,
                category = category,
                coverIcon = coverIcon,
                coverColor = coverColor,
                readTime = readTime,
                title = title,
                summary = summary,
                blocks = blocks
            )
        }

        private fun parseBlocks(element: JsonElement?): List<LessonStore.Block> {
            if (element == null || !element.isJsonArray) return emptyList()
            // 先试常规反序列化；失败则逐元素手动解析，缺失字段取默认值。
            return try {
                // Block has no registered adapter, so this uses Gson's reflective decoding through
                // the outer gson.
                gson.fromJson<List<LessonStore.Block>>(element.toString(), blockListType) ?: emptyList()
            } catch (_: Exception) {
                // The fallback reads type, text and image by hand. For example, {"text":"x"}
                // becomes a "paragraph" block with text "x" and an empty image.
                element.asJsonArray.map { el ->
                    val o = el.asJsonObject
                    LessonStore.Block(
                        type = o.get("type")?.asString ?: "paragraph",
                        text = o.get("text")?.asString ?: "",
                        image = o.get("image")?.asString ?: ""
                    )
                }
            }
        }
    }
}
