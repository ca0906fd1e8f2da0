/*
 * Opens one MMKV instance with a fixed ID on first access and wraps it in typed put/get pairs,
 * plus remove, clear and contains. Each getter returns the caller's default when the key is
 * absent. Every caller shares this instance, so keys must stay distinct across callers. MMKV must
 * be initialized before the first call here, because that call opens the instance.
 */
package com.dalnoren.hulitong.util

import com.tencent.mmkv.MMKV

/**
 * 本地持久化存储封装 (基于 MMKV)
 * 提供简洁的 key-value 存取 API。
 */
object MMKVStore {

    /**
     * LessonStore's catalogue and favourite keys live together with all other keys under this one
     * ID.
     */
    private const val MMAP_ID = "app_store"

    /**
     * Kotlin's lazy opens the instance once, on first use, and is synchronized by default.
     */
    private val mmkv: MMKV by lazy {
        MMKV.mmkvWithID(MMAP_ID)
    }

    // ---- String ----

    fun putString(key: String, value: String?) {
        mmkv.encode(key, value)
    }

    fun getString(key: String, default: String = ""): String {
        // decodeString can return null, and the elvis operator keeps the result non-null.
        return mmkv.decodeString(key, default) ?: default
    }

    // ---- Int ----

    fun putInt(key: String, value: Int) {
        mmkv.encode(key, value)
    }

    fun getInt(key: String, default: Int = 0): Int {
        return mmkv.decodeInt(key, default)
    }

    // ---- Long ----

    fun putLong(key: String, value: Long) {
        mmkv.encode(key, value)
    }

    fun getLong(key: String, default: Long = 0L): Long {
        return mmkv.decodeLong(key, default)
    }

    // ---- Boolean ----

    fun putBoolean(key: String, value: Boolean) {
        mmkv.encode(key, value)
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean {
        return mmkv.decodeBool(key, default)
    }

    // ---- Float ----

    fun putFloat(key: String, value: Float) {
        mmkv.encode(key, value)
    }

    fun getFloat(key: String, default: Float = 0f): Float {
        return mmkv.decodeFloat(key, default)
    }

    // ---- Double ----

    fun putDouble(key: String, value: Double) {
        mmkv.encode(key, value)
    }

    fun getDouble(key: String, default: Double = 0.0): Double {
        return mmkv.decodeDouble(key, default)
    }

    // ---- 通用 ----

    /** 删除指定 key */
    fun remove(key: String) {
        mmkv.removeValueForKey(key)
    }

    /** 清空全部存储 */
    fun clear() {
        // Wipes every key in this instance, including the lesson list and all favourite flags.
        mmkv.clearAll()
    }

    /** 检查 key 是否存在 */
    fun contains(key: String): Boolean {
        // Tells an absent key apart from one that stores a value equal to the default.
        return mmkv.containsKey(key)
    }
}
