/*
 * Loads circular avatars through CosImageLoader and records the raw URL of a successful load in a
 * view tag. A later call for the same raw URL on the same view then returns at once without a
 * request. load checks both URLs, consults isLoaded, clears the tag, builds the request with an
 * optional oval placeholder, and attaches a listener that sets or clears the tag; clear and
 * isLoaded use the same tag.
 */
package com.velnonex.smartdict.baselib.util

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velnonex.smartdict.baselib.R

/**
 * 头像专用加载器：对相同 raw url 幂等，已加载时不重复请求。
 */
object AvatarImageLoader {

    fun load(
        imageView: ImageView,
        rawUrl: String,
        signedUrl: String?,
        backgroundColor: Int? = null,
        onSuccess: (() -> Unit)? = null,
        onFailure: (() -> Unit)? = null,
        onlyFromCache: Boolean = false,
    ) {
        val trimmedRaw = rawUrl.trim()
        val trimmedSigned = signedUrl?.trim()
        // A blank raw URL, or a null or blank signed URL, empties the view and reports failure
        // without any request.
        if (trimmedRaw.isBlank() || trimmedSigned.isNullOrBlank()) {
            clear(imageView)
            onFailure?.invoke()
            return
        }
        // Only the raw URL is compared, so a fresh signed URL for the same object does not reload;
        // onSuccess then runs synchronously inside this call.
        if (isLoaded(imageView, trimmedRaw)) {
            onSuccess?.invoke()
            return
        }

        // The tag is cleared before the request starts and set only once the resource is ready, so
        // a placeholder or stale drawable never passes isLoaded.
        imageView.setTag(R.id.avatar_loaded_url_tag, null)

        // With onlyFromCache set, a cache miss fails instead of fetching and ends in onLoadFailed.
        var builder = CosImageLoader.buildRequest(imageView, trimmedRaw, trimmedSigned).circleCrop()
            .onlyRetrieveFromCache(onlyFromCache)
        if (backgroundColor != null) {
            // The same oval in backgroundColor serves as both the loading and the error drawable;
            // without a color, neither is set.
            val placeholderDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(backgroundColor)
            }
            builder = builder
                .placeholder(placeholderDrawable)
                .error(placeholderDrawable)
        }

        // The listener is always attached so the tag tracks the loaded URL.
        builder = builder.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean,
            ): Boolean {
                Log.w("AvatarImageLoader", "load failed model=$model", e)
                imageView.setTag(R.id.avatar_loaded_url_tag, null)
                imageView.setImageDrawable(null)
                onFailure?.invoke()
                // Returning false lets Glide continue its own target handling, including applying
                // any error drawable.
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean {
                // trimmedRaw, not the signed URL, is stored, because isLoaded compares against the
                // raw URL.
                imageView.setTag(R.id.avatar_loaded_url_tag, trimmedRaw)
                onSuccess?.invoke()
                return false
            }
        })

        builder.into(imageView)
    }

    /** 只从缓存加载（与 [load] 同一缓存 key），不发起网络请求；未命中时回调 onUnavailable。 */
    fun loadFromCache(imageView: ImageView, url: String, onSuccess: () -> Unit, onUnavailable: () -> Unit) =
        load(imageView, url, url, null, onSuccess, onUnavailable, onlyFromCache = true)

    fun clear(imageView: ImageView) {
        imageView.setTag(R.id.avatar_loaded_url_tag, null)
        imageView.setImageDrawable(null)
    }

    fun isLoaded(imageView: ImageView, rawUrl: String): Boolean {
        val trimmedRaw = rawUrl.trim()
        // A view whose drawable was removed elsewhere counts as not loaded even if the tag still
        // matches.
        return trimmedRaw.isNotBlank()
            && imageView.getTag(R.id.avatar_loaded_url_tag) == trimmedRaw
            && imageView.drawable != null
    }
}
