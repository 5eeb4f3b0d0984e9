/*
 * Turns COS object URLs into backend-signed playback URLs and decides whether an already signed
 * URL can be reused. signOrReuse first checks the cached signed URL with isSignValid and only
 * otherwise calls sign, which is signForPlayback reduced to its main URL. signForPlayback returns
 * non-COS URLs unchanged, extracts the object key with getObjectKey, and asks the backend for a
 * signed URL plus an optional distinct fallback.
 */
package com.velnonex.smartdict.network

import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.api.CosApi
import kotlin.coroutines.cancellation.CancellationException

/**
 * 腾讯云 COS 临时签名器。
 *
 * 流程：
 * 1. 验证是否为 .cos. 域名；非 COS 域名直接返回
 * 2. 调用后端获取签名 URL 及备用 URL
 */
object CosSigner {

    /**
     * Created on first use, so ServiceFactory is not touched until a signing call needs it.
     */
    private val cosApi: CosApi by lazy { ServiceFactory.create(CosApi::class.java) }

    /** 签名过期前缓冲时间（秒），低于此值时重签 */
    private const val SIGN_EXPIRY_BUFFER_SEC = 60L

    /**
     * 获取 URL 对应的 COS 对象 key（去掉查询参数、协议与域名）。
     * @return 含文件名和后缀，如 "files/2026050216/myqcloud.png"；带协议但没有路径时返回 null
     */
    fun getObjectKey(url: String): String? {
        val path = url.substringBefore('?')
        val schemeIndex = path.indexOf("://")
        val afterScheme = if (schemeIndex >= 0) path.substring(schemeIndex + 3) else path
        if (schemeIndex >= 0) {
            val slashIndex = afterScheme.indexOf('/')
            if (slashIndex < 0) return null
            return afterScheme.substring(slashIndex + 1).trimStart('/')
        }
        // Without "://" the input is taken as a key already, so "/a/b.png" yields "a/b.png".
        return path.trimStart('/')
    }

    /**
     * 判断已缓存的签名 URL 是否仍然有效（距离过期超过缓冲时间）。
     *
     * 腾讯云签名包含 q-sign-time=<startTimestamp>;<endTimestamp> 格式。
     * URL 编码的分号 %3B 需要先解码才能正确解析。
     */
    fun isSignValid(signedUrl: String?): Boolean {
        if (signedUrl.isNullOrBlank()) return false
        val query = signedUrl.substringAfter('?', "")
        // The end time is the part after ';' in the decoded value, so "100%3B3700" gives 3700. A
        // failed decode keeps the raw value, and a missing parameter, a missing ';' or a
        // non-numeric end all return false.
        val signTime = query.split('&')
            .find { it.startsWith("q-sign-time=") }
            ?.substringAfter('=')
            ?.let { runCatching { java.net.URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
            ?.substringAfter(';', "")
            ?.toLongOrNull()
            ?: return false
        // With end 3700, the URL counts as valid only while the current second is below 3640.
        return System.currentTimeMillis() / 1000 < signTime - SIGN_EXPIRY_BUFFER_SEC
    }

    /** 获取可用于播放的 COS 签名 URL。主链走后端下载签名，调用方负责播放失败降级。 */
    suspend fun signForPlayback(url: String?): CosPlaybackUrls? {
        // Cancellation is rethrown so coroutine cancellation still propagates; every other
        // throwable becomes null.
        return try {
            if (url.isNullOrBlank()) return null
            val trimmedUrl = url.trim()
            val lowerUrl = trimmedUrl.lowercase()
            // Both markers are checked case-insensitively; any other URL comes back trimmed and
            // with no fallback.
            if (!lowerUrl.contains(".cos.") || !lowerUrl.contains("myqcloud.com")) {
                return CosPlaybackUrls(trimmedUrl)
            }
            val objectKey = getObjectKey(trimmedUrl) ?: return null
            // Only keys ending in .mp3 get a region: "cn" when ClientContext.isp is CN in any
            // case, otherwise "sg". Other keys send a null region.
            val region = objectKey.trim().lowercase()
                .takeIf { it.endsWith(".mp3") }
                ?.let { if (ClientContext.isp.equals("CN", ignoreCase = true)) "cn" else "sg" }
            val response = cosApi.downloadUrl(ClientContext.APP_ID, objectKey, region)
            if (response.isSuccess) {
                val data = response.data
                val signedUrl = data?.url?.takeIf { it.isNotBlank() } ?: return null
                // The fallback is the first non-blank entry that differs from the main URL, or
                // null if there is none.
                val fallbackUrl = data.urlList
                    ?.firstOrNull { it.isNotBlank() && it != signedUrl }
                CosPlaybackUrls(signedUrl, fallbackUrl)
            } else null
        } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
    }

    /** 获取 COS 签名 URL。 */
    suspend fun sign(url: String?): String? {
        return signForPlayback(url)?.url
    }

    /** 复用已签名的 URL 或重新签名，UI 层使用此方法避免重复签名请求。 */
    suspend fun signOrReuse(url: String?, signedUrl: String?): String? {
        // A blank source URL returns null even when the signed URL is still valid.
        if (url.isNullOrBlank()) return null
        if (isSignValid(signedUrl)) return signedUrl
        return sign(url)
    }
}
