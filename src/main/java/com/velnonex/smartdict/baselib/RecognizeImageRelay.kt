package com.velnonex.smartdict.baselib

import android.graphics.Bitmap
import android.net.Uri

/**
 * Hands a photo from the search screen to the recognize screen, which reads it once and clears it.
 */
object RecognizeImageRelay {
    @JvmStatic
    var bitmap: Bitmap? = null

    @JvmStatic
    var uri: Uri? = null

    fun clear() {
        bitmap = null
        uri = null
    }
}
