/*
 * Persists the login session in MMKV under six keys. saveLogin writes the token, its type and the
 * profile fields, the getters read them back with empty-string fallbacks, and clear removes all
 * six. Login state depends only on a non-empty access token, so profile fields may be empty while
 * the user is logged in.
 */
package com.dalnoren.hulitong.util

import com.dalnoren.hulitong.net.api.UserInfo

/**
 * 用户登录状态本地存储
 */
object UserPrefs {

    private const val KEY_ACCESS_TOKEN = "user_access_token"
    private const val KEY_TOKEN_TYPE = "user_token_type"
    private const val KEY_USER_PHONE = "user_phone"
    private const val KEY_NICKNAME = "user_nickname"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_AVATAR = "user_avatar"

    fun isLoggedIn(): Boolean = !accessToken.isNullOrEmpty()

    val accessToken: String?
        get() = MMKVStore.getString(KEY_ACCESS_TOKEN).takeIf { it.isNotEmpty() }

    /**
     * Falls back to "bearer" both when no type was ever saved and when an empty one was saved.
     */
    val tokenType: String
        get() = MMKVStore.getString(KEY_TOKEN_TYPE).ifEmpty { "bearer" }

    val userId: String
        get() = MMKVStore.getString(KEY_USER_ID)

    val userPhone: String
        get() = MMKVStore.getString(KEY_USER_PHONE)

    val nickname: String
        get() = MMKVStore.getString(KEY_NICKNAME)

    val avatar: String
        get() = MMKVStore.getString(KEY_AVATAR)

    /**
     * A null user leaves earlier profile values in place. The stored id prefers id, then userId as
     * text, else an empty string.
     */
    fun saveLogin(accessToken: String, tokenType: String?, user: UserInfo?) {
        MMKVStore.putString(KEY_ACCESS_TOKEN, accessToken)
        MMKVStore.putString(KEY_TOKEN_TYPE, tokenType ?: "bearer")
        user?.let {
            MMKVStore.putString(KEY_USER_ID, it.id ?: it.userId?.toString() ?: "")
            MMKVStore.putString(KEY_USER_PHONE, it.phone ?: "")
            MMKVStore.putString(KEY_NICKNAME, it.nickname ?: "")
            MMKVStore.putString(KEY_AVATAR, it.avatar ?: "")
        }
    }

    fun clear() {
        MMKVStore.remove(KEY_ACCESS_TOKEN)
        MMKVStore.remove(KEY_TOKEN_TYPE)
        MMKVStore.remove(KEY_USER_ID)
        MMKVStore.remove(KEY_USER_PHONE)
        MMKVStore.remove(KEY_NICKNAME)
        MMKVStore.remove(KEY_AVATAR)
    }

    fun maskPhone(raw: String?): String {
        if (raw.isNullOrEmpty()) return "未绑定"
        // Only 11-digit strings are masked: 13812345678 keeps indices 0–2 and 7–10, giving
        // 138****5678. Any other non-empty input comes back unchanged.
        if (raw.length != 11 || !raw.all { it.isDigit() }) return raw
        return "${raw.substring(0, 3)}****${raw.substring(7)}"
    }
}
