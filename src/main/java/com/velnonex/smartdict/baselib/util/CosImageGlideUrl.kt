/*
 * Wraps a signed URL as the Glide model to fetch but reports a cache key taken from the raw URL,
 * so one object keeps one cache entry however its signature query changes.
 */
package com.velnonex.smartdict.baselib.util

import com.bumptech.glide.load.model.GlideUrl

class CosImageGlideUrl(
    signedUrl: String,
    rawUrl: String,
) : GlideUrl(signedUrl) {

    private val stableKey = stableKeyOf(rawUrl)

    override fun getCacheKey(): String = stableKey

    companion object {
        /** 去掉签名参数与域名，取对象路径作为缓存 key。 */
        fun stableKeyOf(rawUrl: String): String {
            val raw = rawUrl.trim()
            if (raw.isBlank()) return raw
            val urlWithoutSign = raw.substringBefore('?')
            val schemeEnd = urlWithoutSign.indexOf("://")
            if (schemeEnd >= 0) {
                val afterScheme = urlWithoutSign.substring(schemeEnd + 3)
                val pathStart = afterScheme.indexOf('/')
                if (pathStart < 0) return urlWithoutSign
                return afterScheme.substring(pathStart + 1).trimStart('/')
            }
            return urlWithoutSign.trimStart('/')
        }
    }
}
