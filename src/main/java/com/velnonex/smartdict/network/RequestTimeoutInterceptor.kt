/*
 * Lets a single request carry its own connect, read and write timeout through an internal header,
 * which is stripped before the request continues down the chain. A value that does not parse as an
 * integer, such as "1.5s", leaves both the request and the chain's timeouts untouched.
 */
package com.velnonex.smartdict.network

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Applies per-request timeout by overriding chain timeouts.
 *
 * Header: X-Request-Timeout-Ms: 1500
 */
class RequestTimeoutInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val timeoutMsText = request.header(HEADER)
        val timeoutMs = timeoutMsText?.toIntOrNull()

        if (timeoutMs == null) {
            return chain.proceed(request)
        }

        // Remove internal header so it never gets sent to server.
        val newRequest = request.newBuilder()
            .removeHeader(HEADER)
            .build()

        val newChain = chain
            .withConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .withReadTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .withWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        return newChain.proceed(newRequest)
    }

    companion object {
        const val HEADER = "X-Request-Timeout-Ms"
    }
}
