/*
 * Turns a dialog button press into a false or true answer for ConsentResultHandler, chosen by the
 * type fixed at construction.
 */
package com.velnonex.smartdict.splash;

import android.content.DialogInterface;

public final class ConsentDialogClickListener implements DialogInterface.OnClickListener {
   // Selects the answer: 0 declines, otherwise accepts
   public final int type;
   public final ConsentResultHandler callback;

   public ConsentDialogClickListener(ConsentResultHandler callback, int type) {
      this.type = type;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      int type = this.type;
      ConsentResultHandler handler = this.callback;
      switch(type) {
      case 0:
         handler.invoke(false);
         break;
      default:
         handler.invoke(true);
      }

   }
}
