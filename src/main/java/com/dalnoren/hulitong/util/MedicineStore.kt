package com.dalnoren.hulitong.util

/** Splits [slot] at the first '|' into a pair; null if the separator is missing, first or last. */
internal fun parseSlotKey(slot: String): Pair<String, String>? {
    val p = slot.indexOf('|')
    return when {
        // p <= 0 covers a missing separator (-1) and an empty first part. "a|b|c" gives ("a",
        // "b|c").
        p <= 0 || p == slot.length - 1 -> null
        else -> slot.substring(0, p) to slot.substring(p + 1)
    }
}
