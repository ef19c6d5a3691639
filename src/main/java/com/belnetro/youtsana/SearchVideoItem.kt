package com.belnetro.youtsana

/**
 * One YouTube search result row, with its duration and view count already formatted for display.
 */
data class SearchVideoItem(
    val id: String,
    val title: String,
    val uploaderName: String,
    val duration: String,
    val viewCount: String,
    val thumbnailUrl: String
)
