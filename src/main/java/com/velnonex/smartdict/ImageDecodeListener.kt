package com.velnonex.smartdict

import android.graphics.ImageDecoder

/**
 * Sets the software allocator during the header callback, which runs before any pixels are decoded.
 */
class ImageDecodeListener : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
