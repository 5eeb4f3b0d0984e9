package com.velnonex.smartdict.search

import android.graphics.Bitmap
import android.net.Uri

/** The search screen's photo entry: hands the taken or picked photo to the recognize screen. */
object SearchRecognizeController {
    fun onTakePhotoResult(activity: SearchActivity, bitmap: Bitmap) =
        RecognizeImageCallback(activity, 0).onActivityResult(bitmap)

    fun onPickPhotoResult(activity: SearchActivity, uri: Uri) =
        RecognizeImageCallback(activity, 1).onActivityResult(uri)
}
