/*
 * OkHttp interceptor that rebuilds each request with the headers from ClientContext and, when the
 * provider returns a non-blank token, an x-token header.
 */
package com.velnonex.smartdict.network

import com.velnonex.smartdict.baselib.util.ClientContext
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 自动为所有请求追加登录态相关 header。
 */
class AuthHeadersInterceptor(
    private val tokenProvider: () -> String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val builder = originalRequest.newBuilder()

        // 注入通用 header
        ClientContext.getHeaders().forEach { (name, value) ->
            builder.header(name, value)
        }

        // token 非空时追加 x-token
        val token = tokenProvider.invoke().trim()
        // header replaces any existing value of the same name, and the token is read again for
        // every request.
        if (token.isNotEmpty()) {
            builder.header("x-token", token)
        }

        return chain.proceed(builder.build())
    }
}
