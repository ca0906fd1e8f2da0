package com.dalnoren.hulitong.net.api

/** 登录接口返回的用户信息 */
data class UserInfo(
    val id: String?,
    val userId: Long?,
    val phone: String?,
    val nickname: String?,
    val avatar: String?
)
