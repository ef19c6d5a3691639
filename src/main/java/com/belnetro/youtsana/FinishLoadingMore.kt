/*
 * Clears the loading-more flag without adding any results.
 */
package com.belnetro.youtsana

internal fun finishLoadingMore(activity: MainActivity) {
        activity.isLoadingMore = false
    }
