/*
 * Signs a PUT request in three steps. It takes a SHA-1 of the request text, signs that with an
 * HMAC key derived from keyTime, and packs the result into the q-sign parameters.
 */
package com.velnonex.smartdict.network

import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * COS XML API 签名生成（Q-Sign 算法）。
 */
object CosAuth {
    fun createAuthorization(
        tmpSecretId: String,
        tmpSecretKey: String,
        keyTime: String,
        host: String,
        path: String,
        contentType: String,
    ): String {
        val method = "put"

        // Header names and order must match q-header-list; the empty line means no query
        // parameters, which matches the empty q-url-param-list.
        val httpString = "$method\n$path\n\n" +
            "content-type=${urlEncode(contentType)}&host=${urlEncode(host)}\n"

        val sha1Sign = sha1Hex(httpString)

        val stringToSign = "sha1\n$keyTime\n$sha1Sign\n"

        // The hex HMAC of keyTime, as a string, keys the second HMAC.
        val signKey = hmacSha1Hex(tmpSecretKey, keyTime)
        val signature = hmacSha1Hex(signKey, stringToSign)

        return "q-sign-algorithm=sha1&q-ak=$tmpSecretId&q-sign-time=$keyTime&" +
            "q-key-time=$keyTime&q-header-list=content-type;host&" +
            "q-url-param-list=&q-signature=$signature"
    }

    private fun sha1Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun hmacSha1Hex(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val bytes = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun urlEncode(s: String): String {
        // URLEncoder does form encoding, so plus and asterisk are re-escaped and tilde restored
        // for RFC 3986 style.
        return URLEncoder.encode(s, Charsets.UTF_8.name())
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("%7E", "~")
    }

}
