/*
 * Holds one notification log entry: its id, title and timestamp.
 */
package com.dalnoren.hulitong.util

data class FamilyNotifyLog(
    val id: String,
    val title: String,
    val at: Long,
)
