/*
 * Holds one story note: identifier, title, excerpt and millisecond timestamp.
 */
package com.dalnoren.hulitong.util

data class StoryNote(
    val id: String,
    val title: String,
    val excerpt: String,
    val at: Long
)
