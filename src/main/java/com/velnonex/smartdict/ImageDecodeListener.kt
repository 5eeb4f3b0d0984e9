package com.velnonex.smartdict

import android.graphics.ImageDecoder
import android.support.v4.media.session.n_2

/**
 * Hands the decoder to n_2.B during the header callback, which runs before any pixels are decoded.
 */
class ImageDecodeListener : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        n_2.B(decoder)
    }
}
