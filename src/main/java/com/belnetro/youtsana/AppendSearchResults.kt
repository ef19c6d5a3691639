/*
 * Clears the loading-more flag and adds a further page of results to the existing search list.
 */
package com.belnetro.youtsana

internal fun appendSearchResults(activity: MainActivity, newResults: List<SearchVideoItem>) {
        activity.isLoadingMore = false
        if (newResults.isNotEmpty()) {
            activity.searchAdapter.appendList(newResults)
            // The count comes from the adapter's itemCount, not from this page's size.
            activity.binding.tvSectionHeader.text = "🔍 Results for \"${activity.lastSearchQuery}\" (${activity.searchAdapter.itemCount} found):"
        }
    }
