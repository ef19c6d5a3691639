/*
 * Replaces the search list with a new result set and shows its header and list. When the set is
 * empty, it shows a toast instead and leaves the list untouched.
 */
package com.belnetro.youtsana

import android.view.View
import android.widget.Toast

internal fun showSearchResults(activity: MainActivity, results: List<SearchVideoItem>, query: String) {
        activity.binding.progressBar.visibility = View.GONE
        if (results.isNotEmpty()) {
            // This count covers only this result set, from results.size.
            activity.binding.tvSectionHeader.text = "🔍 Results for \"$query\" (${results.size} found):"
            activity.binding.tvSectionHeader.visibility = View.VISIBLE
            activity.binding.rvSearchResults.visibility = View.VISIBLE
            activity.searchAdapter.submitList(results)
        } else {
            Toast.makeText(activity, "No search results found", Toast.LENGTH_SHORT).show()
            // On tab 3, an empty search shows the player tab layout again.
            if (activity.currentTab == 3) {
                activity.binding.layoutPlayerTab.visibility = View.VISIBLE
            }
        }
    }
