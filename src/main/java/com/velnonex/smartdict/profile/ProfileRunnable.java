package com.velnonex.smartdict.profile;

/** Type 0 saves the sheet's study settings; other types show the activity's notification list. */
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
         // Launches the coroutine that saves the sheet's study settings
         ProfilePanelBottomSheet.saveMistake(sheet);
         break;
      }
      default:
         ((ProfilePanelActivity)this.target).showNotify();
      }

   }
}
