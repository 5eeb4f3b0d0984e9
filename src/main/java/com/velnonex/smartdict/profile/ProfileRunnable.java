package com.velnonex.smartdict.profile;

import androidx.lifecycle.o0_2;

/**
 * Type 0 starts the adjust-mistake coroutine scoped to the sheet. Any other type shows the panel
 * of a ProfilePanelActivity target.
 */
public final class ProfileRunnable implements Runnable {
   // Selects which action this runnable performs
   public final int type;
   public final Object target;

   public ProfileRunnable(Object target, int type) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.type) {
      case 0: {
         ProfilePanelBottomSheet sheet = (ProfilePanelBottomSheet)this.target;
         // Launches the adjust-mistake coroutine for the sheet
         y8.x_2.m(o0_2.e(sheet), null, new ProfilePanelBottomSheet$adjustMistake$2$1(sheet, null), 3);
         break;
      }
      default:
         ProfilePanelActivity.showPanel((ProfilePanelActivity)this.target);
      }

   }
}
