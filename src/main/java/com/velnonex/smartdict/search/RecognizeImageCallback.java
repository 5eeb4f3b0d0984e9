/*
 * Takes an activity result and hands it to RecognizeImageRelay as either a Bitmap or a Uri, then
 * starts RecognizeActivity from the search screen. The type fixed at construction decides which
 * cast applies, so one class serves both kinds of result.
 */
package com.velnonex.smartdict.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.velnonex.smartdict.baselib.RecognizeImageRelay;

public final class RecognizeImageCallback implements ActivityResultCallback<Object> {
   // Selects the result kind: 0 for a Bitmap, otherwise a Uri
   public final int type;
   public final SearchActivity activity;

   public RecognizeImageCallback(SearchActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   /**
    * A null result does nothing. Otherwise the relay gets the new value and the other slot is set
    * to null, so the started activity finds only one source. Example: type 0 with a Bitmap stores
    * it, nulls the Uri, then starts the activity.
    */
   @Override
   public final void onActivityResult(Object value) {
      int type = this.type;
      Context context = this.activity;
      switch(type) {
      case 0:
         Bitmap bitmap = (Bitmap)value;
         if (bitmap != null) {
            RecognizeImageRelay.INSTANCE.getClass();
            RecognizeImageRelay.setBitmap(bitmap);
            RecognizeImageRelay.setUri(null);
            Intent intent = (new Intent()).setClassName(context, "com.velnonex.smartdict.RecognizeActivity");
            context.startActivity(intent);
         }
         break;
      default:
         Uri uri = (Uri)value;
         if (uri != null) {
            RecognizeImageRelay.INSTANCE.getClass();
            RecognizeImageRelay.setUri(uri);
            RecognizeImageRelay.setBitmap(null);
            Intent uriIntent = (new Intent()).setClassName(context, "com.velnonex.smartdict.RecognizeActivity");
            context.startActivity(uriIntent);
         }
      }

   }
}
