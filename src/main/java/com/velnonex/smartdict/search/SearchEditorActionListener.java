/*
 * Forwards an editor action from a text field to SearchActivity or WordCardFragment and returns
 * whatever that handler reports as handled.
 */
package com.velnonex.smartdict.search;

import android.view.KeyEvent;
import android.widget.TextView;

import com.velnonex.smartdict.word.WordCardFragment;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
   // Selects the target: 0 for SearchActivity, otherwise WordCardFragment
   public final int type;
   /**
    * Held as Object and cast according to type, so type must match the target or onEditorAction
    * throws ClassCastException.
    */
   public final Object target;

   public SearchEditorActionListener(Object target, int type) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      boolean handled = false;
      switch(this.type) {
      case 0:
         handled = SearchActivity.onEditorAction((SearchActivity)this.target, actionId);
         break;
      default:
         handled = WordCardFragment.onEditorAction((WordCardFragment)this.target, actionId);
      }

      return handled;
   }
}
