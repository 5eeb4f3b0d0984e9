package com.velnonex.smartdict.network

import h9.k0_2
import h9.x_2
import h9.y_2
import m9.g_2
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
class DomainFailoverInterceptor : y_2 {
    override fun intercept(chain: x_2): k0_2 = failover(chain)

    private fun failover(chain: x_2): k0_2 {
        val g = chain as g_2
        val original = g.e
        val url = original.a
        val domains = DomainStore.getHosts()
        // 未配置域名列表时原样放行
        if (domains.isEmpty()) return g.b(original)
        // Only hosts exactly in the list fail over; all others pass through unchanged.
        val isApiRequest = url.d in domains
        if (!isApiRequest) return g.b(original)

        var lastException: IOException? = null
        // Hosts are tried in list order. Only IOException moves on to the next; any response,
        // including an error status, is returned at once.
        for (domain in domains) {
            // 保留原请求，仅把协议和域名换成当前备选域名
            val switchedRequest = original.a().apply {
                val buildHttpUrl = url.f().also {
                    it.g("https")
                    it.e(domain)
                }.b()
                b = buildHttpUrl
            }.h()
            try {
                return g.b(switchedRequest)
            } catch (e: IOException) {
                lastException = e
            }
        }
        throw lastException ?: IOException("所有 API 域名均不可用")
    }
}
