package com.belnetro.youtsana

/**
 * One playlist entry; the same four fields are stored as JSON in the app's preferences.
 */
data class PlaylistItem(
    val title: String,
    val author: String,
    val thumbUrl: String,
    val streamUrl: String
)
