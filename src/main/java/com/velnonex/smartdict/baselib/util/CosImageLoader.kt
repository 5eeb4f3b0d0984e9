/*
 * Builds the base Glide request for COS images, and callers add transforms, listeners and into.
 * The model's cache key and the request signature both come from stableKeyOf on the same raw URL,
 * so they always agree.
 */
package com.velnonex.smartdict.baselib.util

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey

/** Glide 图片加载：用签名 URL 请求，以原始路径作为缓存 key。 */
object CosImageLoader {

    fun buildRequest(
        imageView: ImageView,
        rawUrl: String,
        signedUrl: String,
    ): RequestBuilder<Drawable> {
        val trimmedRaw = rawUrl.trim()
        val trimmedSigned = signedUrl.trim()
        val glideModel = CosImageGlideUrl(trimmedSigned, trimmedRaw)
        // 按稳定 key 附加 request signature：签名参数变化时缓存 key 不变。
        val stableKey = CosImageGlideUrl.stableKeyOf(trimmedRaw)
        // RESOURCE disk caching keeps only the decoded, transformed result and not the original
        // download; dontAnimate swaps the image in without a fade.
        return Glide.with(imageView)
            .load(glideModel)
            .signature(ObjectKey(stableKey))
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .dontAnimate()
    }

}
