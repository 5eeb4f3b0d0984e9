/*
 * Retries API requests across the DomainStore host list in order. When the list is empty or the
 * request's host is not in it, the request goes through unchanged. Otherwise each host is tried in
 * turn with the scheme forced to https and the rest of the URL kept. The first response wins, even
 * one with an HTTP error status, and only an IOException moves on to the next host. When every
 * host throws, the last exception is rethrown.
 */
package com.velnonex.smartdict.network

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * API 域名故障转移拦截器。
 *
 * 仅对 API 域名请求（host 位于 [DomainStore.getHosts]）进行故障转移，
 * 非 API 域名请求原样放行。
 *
 * 工作方式：
 * 1. 从 DomainStore 获取有序的备选域名列表
 * 2. 从列表头部开始尝试请求，遇到网络异常自动尝试下一个
 * 3. 所有域名均失败时抛出最后一个异常
 */
class DomainFailoverInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = failover(chain)

    private fun failover(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val url = original.url
        // The list is read once, so a concurrent DomainStore.update cannot change the order during
        // the loop.
        val domains = DomainStore.getHosts()
        // 未配置域名列表时原样放行
        if (domains.isEmpty()) return chain.proceed(original)
        val isApiRequest = url.host in domains
        if (!isApiRequest) return chain.proceed(original)

        var lastException: IOException? = null
        // Iteration always starts at the first host, so a request aimed at the second host still
        // tries the first one before it.
        for (domain in domains) {
            // 保留原请求，仅把协议和域名换成当前备选域名
            val switchedRequest = original.newBuilder().apply {
                val buildHttpUrl = url.newBuilder().also {
                    it.scheme("https")
                    it.host(domain)
                }.build()
                url(buildHttpUrl)
            }.build()
            try {
                return chain.proceed(switchedRequest)
            } catch (e: IOException) {
                lastException = e
            }
        }
        throw lastException ?: IOException("所有 API 域名均不可用")
    }
}
