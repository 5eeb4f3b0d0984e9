/*
 * Routes a click on a search row to SearchActivity's history or suggestion handler, passing the
 * query captured at construction.
 */
package com.velnonex.smartdict.search;

import android.view.View;

public final class SearchClickListener implements View.OnClickListener {
   // Selects which click handler runs: 0 for history, otherwise suggestion
   public final int type;
   public final SearchActivity activity;
   public final String query;

   public SearchClickListener(SearchActivity activity, String query, int type) {
      this.type = type;
      this.activity = activity;
      this.query = query;
   }

   /**
    * Every non-zero type goes to the suggestion handler, not just 1.
    */
   @Override
   public final void onClick(View view) {
      switch(this.type) {
      case 0:
         SearchActivity.onHistoryClick(this.activity, this.query);
         break;
      default:
         SearchActivity.onSuggestionClick(this.activity, this.query);
      }

   }
}
