package com.velnonex.smartdict.profile;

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
         ProfilePanelBottomSheet.saveMistake(sheet);
         break;
      }
      default:
         ((ProfilePanelActivity)this.target).showNotify();
      }

   }
}
