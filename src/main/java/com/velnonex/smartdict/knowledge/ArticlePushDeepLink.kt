package com.velnonex.smartdict.knowledge

import android.net.Uri

/**
 * 推送点击参数与 deep link 解析。
 */
object ArticlePushDeepLink {
    const val SCHEME = "smartdict"
    const val HOST = "knowledge"
    const val PUSH_TYPE = "article_featured"
    const val PARAM_ARTICLE_ID = "articleId"

    fun parseArticleId(uri: Uri?): Int? {
        uri ?: return null
        if (!SCHEME.equals(uri.scheme, ignoreCase = true)) return null
        if (!HOST.equals(uri.host, ignoreCase = true)) return null
        val raw = uri.getQueryParameter(PARAM_ARTICLE_ID)?.trim() ?: return null
        // Non-numeric, zero or negative ids give null, so a returned id is always at least 1.
        return raw.toIntOrNull()?.takeIf { it > 0 }
    }

    /** 先取 articleId，再回退解析 deepLink；都无效时返回 0。 */
    fun parseArticleIdFromMap(data: Map<String, *>?): Int {
        val direct = data?.get(PARAM_ARTICLE_ID)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        if (direct != null) {
            // A non-numeric or non-positive articleId does not end parsing here; the deepLink
            // entry is still tried before returning 0.
            direct.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        }
        val deepLink = data?.get("deepLink")?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        return parseArticleId(deepLink?.let(Uri::parse)) ?: 0
    }

    fun buildDeepLink(articleId: Int): Uri =
        Uri.Builder()
            .scheme(SCHEME)
            .authority(HOST)
            .appendQueryParameter(PARAM_ARTICLE_ID, articleId.toString())
            .build()
}
