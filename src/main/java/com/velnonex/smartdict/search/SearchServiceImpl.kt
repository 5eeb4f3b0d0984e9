/*
 * Opens the search screen and passes a starting keyword only when it has non-whitespace text.
 * openSearch reuses this with an empty keyword, so no extra is added.
 */
package com.velnonex.smartdict.search

import android.content.Context
import android.content.Intent

object SearchServiceImpl : ISearchService {
    override fun startSearch(context: Context, keyword: String) {
        val intent = Intent(context, SearchActivity::class.java)
        if (!keyword.isNullOrBlank()) {
            intent.putExtra("initial_keyword", keyword)
        }
        context.startActivity(intent)
    }

    override fun openSearch(context: Context) {
        startSearch(context, "")
    }
}
