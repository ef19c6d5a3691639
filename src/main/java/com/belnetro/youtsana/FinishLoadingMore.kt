package com.belnetro.youtsana

internal suspend fun finishLoadingMore(activity: MainActivity) {
        // Only resets the flag; the list and header stay unchanged.
        activity.isLoadingMore = false
    }
