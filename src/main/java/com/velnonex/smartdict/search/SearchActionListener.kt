/*
 * Sends a click to one search-screen action picked by the integer code given at construction, so a
 * single listener class serves several buttons. Codes 0 and 1 both retry, and any code outside 0
 * to 5 clears the search.
 */
package com.velnonex.smartdict.search

import android.content.Context
import android.view.View

class SearchActionListener(
    val activity: SearchActivity,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.retrySearch()
            1 -> activity.retrySearch()
            2 -> SearchActivity.onTakePhotoClick(activity)
            3 -> SearchActivity.onExtraActionClick(activity)
            4 -> activity.finish()
            5 -> {
                // apply updates the in-memory preferences at once, so showHistory below already
                // sees the history removed.
                activity.getSharedPreferences("smartdict_search", Context.MODE_PRIVATE)
                    .edit()
                    .remove("search_history")
                    .apply()
                activity.showHistory()
            }
            else -> SearchActivity.clearSearch(activity)
        }
    }
}
