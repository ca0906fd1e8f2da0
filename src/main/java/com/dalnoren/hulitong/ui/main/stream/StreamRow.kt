package com.dalnoren.hulitong.ui.main.stream

import androidx.annotation.StringRes

/**
 * A row is either a date header (entry null, empty timeText, one of headerRes or headerText set)
 * or an entry row carrying its formatted time.
 */
data class StreamRow(
    val entry: StreamEntry?,              // null = date header
    val timeText: String,                 // "08:20", "05-05", or "" for a check-in
    @StringRes val headerRes: Int? = null, // "Today" / "Yesterday"
    val headerText: String? = null,        // "05-10 周日" — fallback for older dates
) {
    /**
     * Header-ness comes only from entry being null, so an entry row can never be treated as a
     * header.
     */
    val isHeader: Boolean get() = entry == null
}
