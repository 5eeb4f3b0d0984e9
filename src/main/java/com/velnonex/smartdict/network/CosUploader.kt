/*
 * Uploads a local file straight to COS with temporary credentials from the backend. uploadFile
 * derives a system code from detailName and gets credentials through fetchCredential, which reuses
 * a per-code cached credential. It builds a unique key with buildObjectKey, signs a PUT through
 * CosAuth and sends it on its own OkHttpClient. It returns the object's COS URL and key. A missing
 * file, missing credentials, a non-2xx response or any exception other than cancellation gives
 * null.
 */
package com.velnonex.smartdict.network

import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.api.CosApi
import com.velnonex.smartdict.network.model.CosTempCredentialDto
import com.velnonex.smartdict.network.model.CosUploadResult
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * 腾讯云 COS 上传器。
 *
 * 流程：
 * 1. 调用业务后端获取 COS 临时凭证
 * 2. 构造 COS 文件 key：路径/[分组名_]时间戳_随机数.后缀
 * 3. 使用独立的 HTTP 客户端以 PUT 直传到 COS
 */
object CosUploader {

    private val cosApi: CosApi by lazy { ServiceFactory.create(CosApi::class.java) }
    /**
     * The PUT goes through this plain client rather than through the CosApi service.
     */
    private val http: OkHttpClient by lazy { OkHttpClient() }

    /** 临时凭证缓存（key=系统码，TTL 内复用） */
    private val credentialCache = mutableMapOf<String, CosTempCredentialDto>()

    /** 拼装 COS 对象 key */
    fun buildObjectKey(systemCode: String, groupName: String?, suffix: String): String {
        val mills = System.currentTimeMillis()
        // A random number below one billion written in base 36, so 35 becomes "z". With systemCode
        // "notes", group "g", millis 1000 and suffix ".png", the key is "notes/g_1000_z.png". A
        // blank group drops the prefix.
        val random = (Math.random() * 1_000_000_000).toInt().toString(36)
        val fileName = if (!groupName.isNullOrBlank()) "${groupName}_${mills}_$random" else "${mills}_$random"
        return "$systemCode/$fileName$suffix"
    }

    /** 获取临时凭证（无有效缓存时从服务端拉取） */
    suspend fun fetchCredential(systemCode: String): CosTempCredentialDto? {
        val nowSeconds = System.currentTimeMillis() / 1000
        // A cached credential is reused while the current second is below expiredTime minus 60.
        // With expiredTime 5000, it is reused until second 4939.
        credentialCache[systemCode]?.takeIf { nowSeconds < it.expiredTime - 60 }?.let { return it }
        val response = cosApi.tempCredential(ClientContext.APP_ID, systemCode)
        // Only successful responses with data are cached; a failure returns null and leaves any
        // old entry untouched.
        return response.takeIf { it.isSuccess }?.data?.also { credentialCache[systemCode] = it }
    }

    /** 上传文件到腾讯云 COS，null 表示失败。 */
    suspend fun uploadFile(path: String, detailName: String, groupName: String?): CosUploadResult? = try {
        val file = File(path)
        if (!file.exists()) null else {
            // Surrounding slashes are trimmed, so "/notes/" becomes "notes". An empty or blank
            // result falls back to "smartdict".
            val systemCode = detailName.trim('/').takeIf { it.isNotBlank() } ?: "smartdict"
            val credential = fetchCredential(systemCode)
            if (credential == null) null else {
                // The extension after the last dot is used, or "jpg" when there is none, and it
                // always gets a leading dot, so "photo" uploads as ".jpg".
                val ext = file.name.substringAfterLast('.', "").ifBlank { "jpg" }.let { if (it.startsWith(".")) it else ".$it" }
                val objectKey = buildObjectKey(systemCode, groupName, ext)
                // The real COS host is used for signing and for the Host header even when the base
                // URL below is overridden.
                val host = "${credential.bucket}.cos.${credential.region}.myqcloud.com"
                val pathUri = "/$objectKey"
                // JVM property smartdict.cos.baseUrl (e.g. http://127.0.0.1:18080) replaces https://host for the upload only.
                val base = System.getProperty("smartdict.cos.baseUrl")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://$host"
                // Matching ignores case; any extension other than png, gif or webp is sent as
                // image/jpeg.
                val mime = when (ext.lowercase()) { ".png" -> "image/png"; ".gif" -> "image/gif"; ".webp" -> "image/webp"; else -> "image/jpeg" }
                // The credential's own validity window is the sign time, in the "start;end" form
                // that CosSigner.isSignValid parses.
                val signTime = "${credential.startTime};${credential.expiredTime}"
                // The same host, path and content type that go out as headers below are passed in
                // here.
                val auth = CosAuth.createAuthorization(credential.credentials.tmpSecretId, credential.credentials.tmpSecretKey, signTime, host, pathUri, mime)
                val requestBody = file.asRequestBody(mime.toMediaType())
                val request = Request.Builder().apply {
                    url("$base$pathUri")
                    method("PUT", requestBody)
                    header("Host", host)
                    header("Content-Type", mime)
                    header("x-cos-security-token", credential.credentials.sessionToken)
                    header("Authorization", auth)
                }.build()
                // A synchronous OkHttp call that blocks the current thread until the upload
                // finishes.
                val response = http.newCall(request).execute()
                // The returned URL is the object's COS address (host and key), which CosSigner signs.
                if (response.use { it.isSuccessful }) CosUploadResult("https://$host/$objectKey", objectKey) else null
            }
        }
    } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
}
