/*
 * Holds one family message with its sender, time, read flag and reply.
 */
package com.dalnoren.hulitong.util

data class FamilyMessage(
    val id: String,
    val fromName: String,
    val content: String,
    val at: Long,
    val read: Boolean,
    val reply: String = "",
)
